package com.amazon.avod.content.event;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds fragment-related information extracted from a {@link SmoothStreamingURI}.
 *
 * Check for unavailable data (null / -1) before relying on data being present.
 */
public class FragmentInformationHolder {

    /**
     * Sentinel for the int fields that cannot be derived from the URI: bitrate, chunk count, width
     * and height. Chunk index, duration and aspect ratio never fall back to it.
     */
    private static final int UNAVAILABLE = -1;

    private final long mDownloadChunkSize;
    private final String mAbsoluteUrl;
    private final boolean mIsInitFragment;
    private final int mChunkIndex;
    private final boolean mIsVideo;
    private final boolean mIsAudio;
    private final long mDurationInNanos;
    private final boolean mLastInStream;
    private final long mPresentationTimeInNanos;
    private final int mNumChunks;
    private final int mBitrate;
    private final String mToStringMessage;
    private final ContentUrl mContentUrl;
    @Nullable
    private final Map<String, List<String>> mUnformattedHeaders;
    private final FragmentType mFragmentType;
    private final StreamType mStreamType;
    private final int mWidth;
    private final int mHeight;
    private final double mDisplayAspectRatio;

    /**
     * Stores every argument as given. Only the fragment type and stream type are checked, so the
     * nullable fields and the -1 values pass straight through.
     */
    @VisibleForTesting
    FragmentInformationHolder(@Nullable final ContentUrl contentUrl,
                              final long downloadChunkSize,
                              @Nullable final String absoluteUrl,
                              final boolean isInitFragment,
                              final int chunkIndex,
                              final boolean isVideo,
                              final boolean isAudio,
                              final long durationInNanos,
                              final boolean lastInStream,
                              final long presentationTimeInNanos,
                              final int numChunks,
                              final int bitrate,
                              @Nullable final String toStringMessage,
                              @Nonnull final FragmentType fragmentType,
                              @Nonnull final StreamType streamType,
                              @Nullable final Map<String, List<String>> downloadHeaders,
                              final int videoWidth,
                              final int videoHeight,
                              final double videoDisplayAspectRatio) {
        mContentUrl = contentUrl;
        mDownloadChunkSize = downloadChunkSize;
        mAbsoluteUrl = absoluteUrl;
        mIsInitFragment = isInitFragment;
        mChunkIndex = chunkIndex;
        mIsVideo = isVideo;
        mIsAudio = isAudio;
        mDurationInNanos = durationInNanos;
        mLastInStream = lastInStream;
        mPresentationTimeInNanos = presentationTimeInNanos;
        mNumChunks = numChunks;
        mBitrate = bitrate;
        mToStringMessage = toStringMessage;
        // Both type fields fail fast with a NullPointerException naming the argument, which is why
        // their getters can be marked non-null.
        mFragmentType = Preconditions.checkNotNull(fragmentType, "fragmentType");
        mStreamType = Preconditions.checkNotNull(streamType, "streamType");
        mUnformattedHeaders = downloadHeaders;
        mWidth = videoWidth;
        mHeight = videoHeight;
        mDisplayAspectRatio = videoDisplayAspectRatio;
    }

    /**
     * Default value (null / -1) for missing info
     * <ul>
     *  <li>ContentUrl => null</li>
     *  <li>imgWidth => -1</li>
     *  <li>imgHeight => -1</li>
     * </ul>
     *
     * @param sSURI The SmoothStreamingURI to extract data from
     * @param contentUrl Content URL information to create certain fields from
     * @param downloadStatistics Download statistics to take the unformatted headers from
     */
    @Nonnull
    public static FragmentInformationHolder extractFragmentData(@Nonnull final SmoothStreamingURI sSURI,
                                                                @Nullable final ContentUrl contentUrl,
                                                                @Nullable final DownloadStatistics downloadStatistics) {
        // The URI is the only required input. The content URL and download statistics only add
        // optional fields.
        Preconditions.checkNotNull(sSURI, "sSURI");

        // The absolute URL can only be resolved against a base URL, so it stays null when no
        // content URL is given.
        final String absoluteUrl = (contentUrl != null) ? sSURI.getAbsoluteUrl(contentUrl.getUrl()) : null;
        // A missing quality level yields a bitrate of -1 rather than 0.
        final int bitrate = (sSURI.getQualityLevel() != null) ? sSURI.getQualityLevel().getBitrate() : UNAVAILABLE;
        // A missing stream yields a chunk count of -1.
        final int numChunks = (sSURI.getStream() != null) ? sSURI.getStream().getNumChunks() : UNAVAILABLE;

        int width = UNAVAILABLE;
        int height = UNAVAILABLE;
        // Width and height are read only for video fragments that have a quality level; audio
        // fragments keep -1 for both. The cast relies on a video fragment's quality level being a
        // VideoQualityLevel, and any other type would throw ClassCastException.
        if ((sSURI.getQualityLevel() != null) && sSURI.isVideo()) {
            final VideoQualityLevel qualityLevel = (VideoQualityLevel) sSURI.getQualityLevel();
            width = qualityLevel.getMaxWidth();
            height = qualityLevel.getMaxHeight();
        }

        final long downloadChunkSize = sSURI.getDownloadChunkSize();
        final boolean isInitFragment = sSURI.isInitFragment();
        final int chunkIndex = sSURI.getChunkIndex();
        final boolean isVideo = sSURI.isVideo();
        final boolean isAudio = sSURI.isAudio();
        final long durationInNanos = sSURI.getDurationInNanos();
        final boolean lastInStream = sSURI.isLastInStream();
        final long presentationTimeInNanos = sSURI.getPresentationTimeInNanos();
        // The URI text is captured now, so toString() on the holder reports the URI as it was at
        // extraction time.
        final String toStringMessage = sSURI.toString();
        final FragmentType fragmentType = sSURI.getFragmentType();
        final StreamType streamType = sSURI.getStream().getType();
        // Headers are null when no download statistics were supplied, not an empty map.
        final Map<String, List<String>> headers =
                (downloadStatistics != null) ? downloadStatistics.getUnformattedHeaders() : null;
        // The aspect ratio is taken as the stream reports it and has no -1 fallback.
        final double displayAspectRatio = sSURI.getStream().getDisplayAspectRatio();

        return new FragmentInformationHolder(contentUrl,
                downloadChunkSize,
                absoluteUrl,
                isInitFragment,
                chunkIndex,
                isVideo,
                isAudio,
                durationInNanos,
                lastInStream,
                presentationTimeInNanos,
                numChunks,
                bitrate,
                toStringMessage,
                fragmentType,
                streamType,
                headers,
                width,
                height,
                displayAspectRatio);
    }

    /**
     * Returns null if not available.
     */
    @Nullable
    public String getAbsoluteUrl() {
        return mAbsoluteUrl;
    }

    /**
     * This returns the bit rate for the given quality level.
     *
     * @return -1 if unknown
     */
    public int getBitrate() {
        return mBitrate;
    }

    /**
     * This returns the "chunk" or "segment" index for the fragment represented by this URI.
     */
    public int getChunkIndex() {
        return mChunkIndex;
    }

    /**
     * Returns null if not available.
     */
    @Nullable
    public ContentUrl getContentUrl() {
        return mContentUrl;
    }

    public double getDisplayAspectRatio() {
        return mDisplayAspectRatio;
    }

    public long getDownloadChunkSize() {
        return mDownloadChunkSize;
    }

    /**
     * This returns the duration of the fragment in nanoseconds.
     */
    public long getDurationInNanos() {
        return mDurationInNanos;
    }

    /**
     * Returns the type of fragment.
     */
    @Nonnull
    public FragmentType getFragmentType() {
        return mFragmentType;
    }

    /**
     * This returns the maximum height of the video fragment.
     *
     * @return -1 if unknown
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * This returns the total number of fragments in this stream.
     *
     * @return -1 if unknown
     */
    public int getNumChunks() {
        return mNumChunks;
    }

    /**
     * This returns the timestamp of the fragment in nanoseconds.
     */
    public long getPresentationTimeInNanos() {
        return mPresentationTimeInNanos;
    }

    /**
     * This returns the stream type of the fragment's stream.
     */
    @Nonnull
    public StreamType getStreamType() {
        return mStreamType;
    }

    /**
     * Returns unformatted download headers if available
     */
    @Nullable
    public Map<String, List<String>> getUnformattedDownloadHeaders() {
        return mUnformattedHeaders;
    }

    /**
     * This returns the maximum width of the video fragment.
     *
     * @return -1 if unknown
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * This returns true if the fragment is for audio.
     */
    public boolean isAudio() {
        return mIsAudio;
    }

    /**
     * This returns true if the fragment is an initialization fragment.
     */
    public boolean isInitFragment() {
        return mIsInitFragment;
    }

    /**
     * This returns true if the fragment is the last one in its stream.
     */
    public boolean isLastInStream() {
        return mLastInStream;
    }

    /**
     * This returns true if the fragment is for video.
     */
    public boolean isVideo() {
        return mIsVideo;
    }

    /**
     * Returns the message captured at construction instead of building one from the fields. It is
     * null if the constructor was given a null message.
     */
    @Override
    public String toString() {
        return mToStringMessage;
    }
}
