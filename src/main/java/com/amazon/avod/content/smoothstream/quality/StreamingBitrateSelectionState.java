package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Value holder for grouping together state information.
 *
 * This object is meant to be mutable, reused object. Users of the object should not hold instances of this object. 
 */
public class StreamingBitrateSelectionState {
    /**
     * Every set call overwrites all fields, so nothing carries over between selections.
     */
    private StreamingState mStreamState;
    private StreamIndex mStream;
    private long mBufferedContentInNanoseconds;
    private int mBandwidth;
    private QualityLevel mPreviousQuality;
    private int mChunkIndex;
    private int mTryCount;
    private FragmentType mFragmentType;

    /**
     * @return Bandwidth, in bits per second, at the time of this state struct's creation.
     */
    public int getBandwidth() {
        return mBandwidth;
    }

    /**
     * @return Buffered content at the struct's creation.
     */
    public long getBufferedContentInNanos() {
        return mBufferedContentInNanoseconds;
    }

    /**
     * @return Current index of the chunk being requested.
     */
    public int getChunkIndex() {
        return mChunkIndex;
    }

    /**
     * @return Type of fragment for which the selection is performed.
     */
    @Nonnull
    public FragmentType getFragmentType() {
        // Non-null only after set has run at least once.
        return mFragmentType;
    }

    /**
     * @return Previous quality if there is any. null for example for the first ever
     *          tryDownload call in a session.
     */
    @Nullable
    public QualityLevel getPreviousQuality() {
        return mPreviousQuality;
    }

    /**
     * @return Stream to be retrieved.
     */
    @Nonnull
    public StreamIndex getStream() {
        // Non-null only after set has run at least once.
        return mStream;
    }

    /**
     * @return State of streaming.
     */
    @Nullable
    public StreamingState getStreamingState() {
        return mStreamState;
    }

    /**
     * @return The number of attempts made to download the current chunk.
     */
    public int getTryCount() {
        return mTryCount;
    }

    /**
     * Simplified set method for calling when all information may not be available.
     */
    public void set(final StreamIndex stream, final int chunkIndex, final FragmentType fragmentType) {
        set(stream, 0L, 0, null, chunkIndex, 0, null, fragmentType);
    }
  
    /**
     * Sets a set of values that call outs should use. Preconditions will make sure that the
     * different parameters satisfy given assumptions.
     * 
     * @param stream The stream for which a quality level will be selected that has chunks between the current consumption and download heads.
     * @param bufferedContentInNanos The consumption and download head differences, or buffered content (nanos).
     * @param bandwidth The last known bandwidth in bits per seconds.
     * @param previousQuality The last selected quality. Null if this is the first call.
     * @param chunkIndex The current index of the chunk that is being requested for download.
     * @param tryCount The number of attempts at downloading the current chunk.
     * @param streamingState State of streaming.
     * @param fragmentType Type of fragment for which the selection is performed.
     */
    public void set(@Nonnull final StreamIndex stream, 
                    final long bufferedContentInNanos, 
                    final int bandwidth, 
                    @Nullable final QualityLevel previousQuality, 
                    final int chunkIndex, 
                    final int tryCount,
                    @Nullable final StreamingState streamingState,
                    @Nonnull final FragmentType fragmentType) {
        
        // A null stream throws before any field changes. A null fragmentType throws after all
        // other fields were already overwritten.
        mStream = Preconditions.checkNotNull(stream, "stream");
        // No range checks are made: negative buffered content, bandwidth, chunk index or try count
        // is stored as given.
        mBufferedContentInNanoseconds = bufferedContentInNanos;
        mBandwidth = bandwidth;
        // The simplified set stores null here with zero buffered content, which
        // LowBufferBitrateSelectionComponent treats as the first selection.
        mPreviousQuality = previousQuality;
        mChunkIndex = chunkIndex;
        // Try count 0 means a first attempt. RetryBitrateSelectionComponent lowers quality only
        // when this is above 0.
        mTryCount = tryCount;
        // With a null state, PanicModeBitrateSelectionComponent never applies.
        mStreamState = streamingState;
        mFragmentType =  Preconditions.checkNotNull(fragmentType, "fragmentType");
    }
}
