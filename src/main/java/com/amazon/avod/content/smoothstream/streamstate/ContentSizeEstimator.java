/*
 * Estimates how much storage a stream needs and how much of it is already on disk, using the
 * shared StreamReaderState. The total is fixed in the constructor from the bitrate, the duration
 * and a per-file overhead. The remaining size and the full-download check compare this against the
 * earliest and latest existing URIs and the downloaded duration that the stream state reports. The
 * update and error queries are fixed at false.
 */
package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.LocalContentState;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.util.DataUnit;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A basic estimator of content size based on bitrate, fragment overhead, and number of chunks.
 * 
 */
public class ContentSizeEstimator implements LocalContentState {
    
    /**
     * Maximum difference between downloaded and remaining duration at which content counts as fully downloaded.
     */
    private static final long DELTA_TIME_IN_NANOS = TimeUnit.MILLISECONDS.toNanos(1);
    
    /**
     * A flat allowance per file, added on top of the fragment cache overhead, for directory
     * storage.
     */
    private static final long DEFAULT_DIRECTORY_SIZE_BYTES = 4 * 1024; // 4k
    private final long mCachedStreamSizeBytes;
    private final long mStreamDurationInNanoseconds;
    private final StreamReaderState mStreamState;
    private final boolean mIsLive;


    /**
     * Creates a new ContentSizeEstimator instance for the given stream index representation.
     */
    public ContentSizeEstimator(
            @Nonnull final StreamReaderState streamState,
            final long streamDurationInNanoseconds,
            final int contentBytesPerSec,
            final int numberOfFiles,
            final int fragmentCacheOverheadBytes,
            final boolean isLive) {
        mStreamState = streamState;
        mStreamDurationInNanoseconds = streamDurationInNanoseconds;
        
        // The rate is converted with DataUnit.BITS.toBytes, and toSeconds truncates, so a 2.9 s
        // stream counts as 2 s. Overhead example: 5 files with 1000 bytes of fragment overhead add
        // 5 × (1000 + 4096) = 25480 bytes.
        mCachedStreamSizeBytes = 
                DataUnit.BITS.toBytes(contentBytesPerSec) * TimeUnit.NANOSECONDS.toSeconds(mStreamDurationInNanoseconds) 
                + numberOfFiles * (fragmentCacheOverheadBytes + DEFAULT_DIRECTORY_SIZE_BYTES);
        mIsLive = isLive;
    }
    
    /**
     * Always false, so this estimator never signals a change to the content view.
     */
    @Override
    public boolean hasUpdatesForContentView() {
        return false;
    }
    
    @Override
    public long getTotalNeededSizeInBytes() {
        return mCachedStreamSizeBytes;
    }
    
    /**
     * Scales the total needed size by the fraction of the stream duration not yet available.
     * Live streams always report the total needed size.
     */
    @SuppressWarnings("boxing")
    @Override
    public long getRemainingNeededSizeInBytes() {
        // Math.abs makes the result independent of argument order. If no URI exists, both times
        // are 0 and the available span is 0.
        final long currentAvailableDuration = Math.abs(getFirstAvailableTimeInNanos() - getLastAvailableTimeInNanos());
        // The fraction available is computed in whole seconds. For example, 30 s available of a
        // 120 s stream gives 0.25, so 75% of the total is returned.
        final double liveAvailableFactor = mIsLive ? 0 : (double)TimeUnit.NANOSECONDS.toSeconds(currentAvailableDuration) 
                / TimeUnit.NANOSECONDS.toSeconds(mStreamDurationInNanoseconds); 
        return (long)((1 - liveAvailableFactor) * getTotalNeededSizeInBytes());
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long startNanos) {
        final long durationAvailableNanos = getDownloadedTimeAfterPositionInNanos(startNanos);
        // This is the time from startNanos to the end of the stream. For example, a 100 s stream
        // and a start of 40 s gives 60 s.
        final long durationFromPositionNanos = Math.abs(mStreamDurationInNanoseconds - startNanos);
        
        // Returns true only when the downloaded time after the position is within 1 ms of the time
        // left in the stream, whether it falls short or runs over.
        return DELTA_TIME_IN_NANOS > Math.abs(durationAvailableNanos - durationFromPositionNanos);
    }

    @Override
    public boolean hasDownloadErrors() {
        return false;
    }


    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long requestedPositionNanos) {
        return mStreamState.getDurationAfterPositionInNanos(requestedPositionNanos);
    }


	@Override
	public long getFirstAvailableTimeInNanos() {
        // With nothing cached, the earliest URI is null and 0 is reported as the first time.
        final SmoothStreamingURI earliestAvailableURI = mStreamState.getEarliestExistingUri();
        return earliestAvailableURI == null ? 0 : earliestAvailableURI.getPresentationTimeInNanos();
	}

    @Override
    public long getLastAvailableTimeInNanos() {
        final SmoothStreamingURI latestAvailableURI = mStreamState.getLatestExistingUri();
        // The end of the last existing fragment is its start plus its duration. For example, a
        // fragment starting at 58 s that lasts 2 s gives 60 s. With no fragment, 0 is returned.
        return latestAvailableURI == null ? 0 : latestAvailableURI.getPresentationTimeInNanos() 
                + latestAvailableURI.getDurationInNanos();
    }
}
