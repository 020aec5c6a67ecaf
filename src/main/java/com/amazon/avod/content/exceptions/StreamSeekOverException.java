/*
 * Reports a seek that went past the end of available data. It carries the error code, the
 * underlying MediaException, the stream type, and the start and target positions in nanoseconds.
 * The constructor rejects a null error code, cause or stream type with a NullPointerException.
 * getCause narrows the inherited cause back to MediaException. shouldHandleImmediately lets
 * callers separate disk errors and out-of-range video boundaries from other seek failures.
 */
package com.amazon.avod.content.exceptions;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.media.framework.error.MediaException;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * This exception indicates that a seek went beyond the end of available data.
 */
@Immutable
public class StreamSeekOverException extends ContentException {
    private final StreamType mStreamType;
    private final long mSeekFromPositionInNanoseconds;
    private final long mSeekToPositionInNanoseconds;

    public StreamSeekOverException(
            @Nullable final String message, @Nonnull final ContentError contentError, @Nonnull final MediaException cause,
            @Nonnull final StreamType streamType, final long seekFromPositionInNanoseconds, final long seekToPositionInNanoseconds) {
        // The error code and cause are null-checked inside the super call, so a missing value
        // fails before the base exception is built.
        super(Preconditions.checkNotNull(contentError, "contentError"), message, Preconditions.checkNotNull(cause, "cause"));

        mStreamType = Preconditions.checkNotNull(streamType, "streamType");
        mSeekFromPositionInNanoseconds = seekFromPositionInNanoseconds;
        mSeekToPositionInNanoseconds = seekToPositionInNanoseconds;
    }

    @Override
    public MediaException getCause() {
        Throwable t = super.getCause();
        // If the stored cause is not a MediaException, this throws IllegalStateException instead
        // of a ClassCastException from the cast below.
        Preconditions.checkState(t instanceof MediaException, "Can only have a MediaException here!");
        return (MediaException) t;
    }

    /**
     * @return The position the seek started from
     */
    public long getSeekFromPositionInNanoseconds() {
        return mSeekFromPositionInNanoseconds;
    }

    /**
     * @return The position the seek is going to
     */
    public long getSeekToPositionInNanoseconds() {
        return mSeekToPositionInNanoseconds;
    }

    /**
     * @return The stream type whose seek is being attempted
     */
    @Nonnull
    public StreamType getStreamType() {
        return mStreamType;
    }

    /**
     * Returns true only for DISK_ERROR or VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE, and false for every
     * other error code.
     */
    public boolean shouldHandleImmediately() {
        return ContentError.DISK_ERROR.equals(getErrorCode()) || ContentError.VIDEOSTREAM_BOUNDARY_NOT_IN_RANGE.equals(getErrorCode());
    }
}
