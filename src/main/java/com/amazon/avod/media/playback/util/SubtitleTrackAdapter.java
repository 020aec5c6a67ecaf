/*
 * Passes subtitle sample bytes unchanged into a ByteBuffer and reports the outcome through the
 * TrackAdaptionStatus the caller passes in. The CircularByteBuffer variant does no copying.
 */
package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * Adapts subtitle samples from a supported bit stream to a decoder ingestible bit stream. No adaptation needed for subtitle
 */
public class SubtitleTrackAdapter implements TrackAdapter {
    @Override
    public long writeAdaptedSample(final ByteBuffer src, final CircularByteBuffer destination, final long remaining) {
        // Writes nothing and returns 0 for any input; null arguments are not checked on this path.
        return 0;
    }


    @Override
    public void writeAdaptedSample(@Nonnull final ByteBuffer src, @Nonnull final ByteBuffer destination, final long remaining,
            final TrackAdaptionStatus adaptationStatus) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(destination, "destination");

        final int sampleSize = (int) Math.min(src.remaining(), remaining);

        // On failure the written count is reported as -1, whereas AudioTrackAdapter reports 0 in
        // the same case.
        if (sampleSize > destination.capacity()) {
            adaptationStatus.set(PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL, -1L,
                    -1L, src.remaining(), destination.remaining(), -1L);
        } else {
            ((Buffer) src).limit(src.position() + sampleSize);
            // The source limit was just set to position plus sampleSize, so exactly sampleSize
            // bytes move and the source remaining reported next is 0.
            destination.put(src);
            adaptationStatus.set(null, sampleSize, -1L, src.remaining(), destination.remaining(),
                    -1L);
        }
    }
}
