package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The outcome of the last sample adaptation by a {@link TrackAdapter}. One instance is reused for
 * every sample, so it holds only the values of the last {@link #set} call.
 */
@NotThreadSafe
public class TrackAdaptionStatus {
    private PlaybackException.PlaybackError mError;
    private long mBytesWritten;
    private long mFragmentBufferSize;
    private long mSrcBufferRemaining;
    private long mDstBufferRemaining;
    private long mNALSampleSize;

    /**
     * Records the outcome of an adaptation.
     *
     * @param error why the adaptation failed, or null if it succeeded
     * @param bytesWritten the bytes written to the destination
     * @param fragmentBufferSize the size of the sample, or -1 if not known
     * @param srcBufferRemaining the bytes left in the source
     * @param dstBufferRemaining the room left in the destination
     * @param nalSampleSize the size of the NAL unit involved, or -1 if none
     */
    public void set(@Nullable final PlaybackException.PlaybackError error,
                    final long bytesWritten,
                    final long fragmentBufferSize,
                    final long srcBufferRemaining,
                    final long dstBufferRemaining,
                    final long nalSampleSize) {
        mError = error;
        mBytesWritten = bytesWritten;
        mFragmentBufferSize = fragmentBufferSize;
        mSrcBufferRemaining = srcBufferRemaining;
        mDstBufferRemaining = dstBufferRemaining;
        mNALSampleSize = nalSampleSize;
    }

    @Nullable
    public PlaybackException.PlaybackError getError() {
        return mError;
    }

    public long getBytesWritten() {
        return mBytesWritten;
    }

    public long getFragmentBufferSize() {
        return mFragmentBufferSize;
    }

    public long getSrcBufferRemaining() {
        return mSrcBufferRemaining;
    }

    public long getDstBufferRemaining() {
        return mDstBufferRemaining;
    }

    public long getNALSampleSize() {
        return mNALSampleSize;
    }
}
