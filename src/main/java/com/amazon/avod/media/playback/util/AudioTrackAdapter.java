/*
 * Copies audio sample bytes unchanged into either a CircularByteBuffer or a ByteBuffer, taking the
 * smaller of the source's remaining bytes and the caller's remaining count. The circular variant
 * returns the number of bytes written. The ByteBuffer variant returns nothing and reports its
 * outcome through the TrackAdaptionStatus the caller passes in.
 */
package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Adapts audio samples from a supported bit stream to a decoder ingestible bit stream. No adaptation needed for audio
 */
public class AudioTrackAdapter implements TrackAdapter {
    @Override
    public long writeAdaptedSample(@Nonnull final ByteBuffer src, @Nonnull final CircularByteBuffer destination, final long remaining) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(destination, "destination");

        long bytesWritten = 0;
        // Example: src has 500 bytes left and remaining is 300, so 300 bytes are copied; the int
        // cast cannot lose data because src.remaining() is an int and caps the minimum.
        final int sampleSize = (int) Math.min(src.remaining(), remaining);

        // When the sample is larger than the whole circular buffer, nothing is copied, the source
        // position is left unchanged and 0 is returned.
        if (sampleSize > destination.capacity()) {
            bytesWritten = 0;
        } else {
            destination.put(src, sampleSize);
            bytesWritten = sampleSize;
        }
        return bytesWritten;
    }

    @Override
    public void writeAdaptedSample(@Nonnull final ByteBuffer src, @Nonnull final ByteBuffer destination, final long remaining,
            final TrackAdaptionStatus adaptationStatus) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(destination, "destination");

        final int sampleSize = (int) Math.min(src.remaining(), remaining);

        // On failure the status carries the error, a written count of 0, and the current source
        // and destination remaining sizes.
        if (sampleSize > destination.capacity()) {
            adaptationStatus.set(PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL, 0, -1L, src.remaining(),
                    destination.remaining(), -1L);
        } else {
            ((Buffer) src).limit(src.position() + sampleSize);
            // The source limit was just narrowed to position plus sampleSize, so put copies
            // exactly sampleSize bytes and the source remaining reported next is 0.
            destination.put(src);
            adaptationStatus.set(null, sampleSize, -1L, src.remaining(), destination.remaining(),
                    -1L);
        }
    }
}
