package com.amazon.avod.media.playback.util;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Adapts the samples of one track from the stream's format to the format the decoder takes.
 */
public interface TrackAdapter {
    /**
     * Writes the adapted sample into a circular buffer.
     *
     * @param src the sample
     * @param destination where the adapted sample goes
     * @param remaining the size of the sample in bytes
     * @return the bytes written, or 0 if the sample could not be adapted
     */
    long writeAdaptedSample(@Nonnull ByteBuffer src, @Nonnull CircularByteBuffer destination, long remaining);

    /**
     * Writes the adapted sample into a buffer and records the outcome in {@code adaptionStatus}.
     *
     * @param src the sample
     * @param destination where the adapted sample goes
     * @param remaining the size of the sample in bytes
     * @param adaptionStatus receives the outcome; its error is null on success
     */
    void writeAdaptedSample(@Nonnull ByteBuffer src, @Nonnull ByteBuffer destination, long remaining,
            TrackAdaptionStatus adaptionStatus);
}
