package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Content event indicating that a fragment has been downloaded.
 */
public class ContentEventFragmentDownloaded extends ContentEventBase {
    private final FragmentInformationHolder mFragmentInformationHolder;
    private final DownloadStatistics mDownloadStatistics;
    private final Heuristics mHeuristics;
    private final int mNumberOfRetries;
    private final ContentType mContentType;

    /**
     * Constructor.
     *
     * @param content playable content identifier.
     * @param sessionType content session type.
     * @param fragmentInformationHolder fragment associated with this event.
     * @param downloadStatistics download statistics associated with this event.
     * @param numberOfRetries number of connection retries that occurred when attempting this download.
     * @param contentType the type of content.
     */
    public ContentEventFragmentDownloaded(@Nonnull final PlayableContent content,
                                          @Nonnull final ContentSessionType sessionType,
                                          @Nonnull final FragmentInformationHolder fragmentInformationHolder,
                                          @Nonnull final DownloadStatistics downloadStatistics,
                                          @Nullable final Heuristics heuristics,
                                          @Nonnegative final int numberOfRetries,
                                          @Nonnull final ContentType contentType) {
        // Content and session type go to ContentEventBase unchecked here; the fragment, statistics
        // and content type are checked non-null below.
        super(content, sessionType);
        this.mFragmentInformationHolder = Preconditions.checkNotNull(fragmentInformationHolder, "fragmentInformationHolder");
        this.mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        // Null when the quality was selected statically.
        this.mHeuristics = heuristics;
        // Stored without a range check despite the @Nonnegative annotation.
        this.mNumberOfRetries = numberOfRetries;
        this.mContentType = Preconditions.checkNotNull(contentType, "contentType");
    }

    /**
     * Returns the averaged bandwidth in bits per second.
     *
     * @return the averaged bandwidth.
     */
    public long getAveragedBandwidthBitsPerSecond() {
        // Averaged throughput, as opposed to the single-download bandwidth below.
        return mDownloadStatistics.getThroughput();
    }

    /**
     * Returns the bandwidth in bits per second for the most recent download.
     *
     * @return the bandwidth for the most recent download.
     */
    public long getBandwidthBitsPerSecond() {
        return mDownloadStatistics.getBandwidth();
    }

    /**
     * @return type of content that was downloaded.
     */
    @Nonnull
    public ContentType getContentType() {
        return mContentType;
    }

    /**
     * Returns the percentage of data loaded for the most recent download.
     *
     * @return the percentage of data loaded.
     */
    public int getDownloadPercentage() {
        // One-based progress through the chunks, truncated by integer division. Example: chunk
        // index 2 of 7 gives 300 / 7 = 42. getNumChunks() must be non-zero.
        return ((mFragmentInformationHolder.getChunkIndex() + 1) * 100) / mFragmentInformationHolder.getNumChunks();
    }

    /**
     * @return time taken to download fragment in Nanoseconds.
     */
    public long getDownloadTimeInNanos() {
        return mDownloadStatistics.getTotalTimeInNanos();
    }

    /**
     * @return the fragment that was downloaded as a part of the event.
     */
    @Nonnull
    public FragmentInformationHolder getFragmentInformationHolder() {
        return mFragmentInformationHolder;
    }

    /**
     * @return size of fragment on disk in bytes.
     */
    public long getFragmentSizeBytes() {
        return mDownloadStatistics.getBytesProcessed();
    }

    /**
     * @return heuristics that was used to determine the quality of the download. May be null
     *         if quality was statically selected.
     */
    @Nullable
    public Heuristics getHeuristics() {
        return mHeuristics;
    }

    /**
     * @return the number of connection retries that occurred for this download.
     */
    public int getNumberOfRetries() {
        return mNumberOfRetries;
    }

    /**
     * @return the total time it took to get the first byte response for the request in nanoseconds.
     */
    public long getTimeToTheFirstByteInNanos() {
        return mDownloadStatistics.getLatencyInNanos();
    }
}
