package com.amazon.avod.media.playback.util;

import com.amazon.avod.playback.PlaybackException;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;

/**
 * This class is responsible for adapting TrackType.VIDEO samples for playback. Samples arrive
 * with each NAL unit preceded by a 4-byte size field; VideoTrackAdapter replaces these with
 * H264 start codes so the NAL units are in byte stream format.
 */
public class VideoTrackAdapter implements TrackAdapter {

    /**
     * NAL unit prefix byte[] that will be copied before each extracted sample.
     */
    private static final byte[] NAL_UNIT_PREFIX = new byte[] {0, 0, 0, 1};

    /**
     * Returns the bytes written (start codes plus payloads), or 0 on any failure. Units already
     * written to dst stay there when a later unit fails.
     */
    @Override
    public long writeAdaptedSample(@Nonnull final ByteBuffer src, @Nonnull final CircularByteBuffer dst, final long sampleSizeInBytes) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(dst, "destination");

        // Rejects a src whose remaining bytes exceed all of dst's capacity, or a src that holds
        // fewer bytes than the sample.
        if (src.remaining() > dst.capacity() || src.remaining() < sampleSizeInBytes) {
            return 0;
        }

        long totalBytesCopied = 0;
        // Stops once 4 or fewer bytes remain, so a trailing fragment that short is never read.
        while (src.remaining() > 4) {
            // Read the 4-byte NAL unit header containing the size of each NAL sample.
            final int nalSize = src.getInt();
            if (nalSize <= 0) {
                return 0;
            }

            // The start code is as long as the size field it replaces, so output size equals input
            // size. A 100-byte unit consumes 104 bytes and writes 104.
            final int totalNalUnitSize = NAL_UNIT_PREFIX.length + nalSize;
            totalBytesCopied += totalNalUnitSize;

            // fail when (a) the copied slice would exceed the sampleSize
            // from the "sample" information (b) the nal unit size is greater than the size still
            // left in the "source" buffer (c) when copying the start codes and nal unit into the
            // "destination" buffer exceeds the "destination" size left.
            if (totalBytesCopied > sampleSizeInBytes
                    || nalSize > src.remaining()
                    || totalNalUnitSize > dst.remaining()) {
                return 0;
            }

            //prepend the 0x00000001 start code to each NAL sample.
            dst.put(NAL_UNIT_PREFIX, 0, NAL_UNIT_PREFIX.length);
            dst.put(src, nalSize);
        }

        // Succeeds only when the units account for exactly sampleSizeInBytes.
        return totalBytesCopied == sampleSizeInBytes ? totalBytesCopied : 0;
    }

    /**
     * Every outcome goes into adaptionStatus, with a null error meaning success. The last value is
     * the offending NAL size, or -1 when no unit is involved.
     */
    @Override
    public void writeAdaptedSample(@Nonnull final ByteBuffer src,
                                   @Nonnull final ByteBuffer dst,
                                   final long sampleSizeInBytes,
                                   final TrackAdaptionStatus adaptionStatus) {
        Preconditions.checkNotNull(src, "src");
        Preconditions.checkNotNull(dst, "destination");

        long totalBytesCopied = 0;

        // make sure the src buffer can fit into the dst buffer.
        if (src.remaining() > dst.capacity()) {
            adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_DST_BUFFER_SIZE_TOO_SMALL,
                    totalBytesCopied,
                    sampleSizeInBytes,
                    src.remaining(),
                    dst.remaining(),
                    -1L);
            return;
        }

        if (src.remaining() < sampleSizeInBytes) {
            adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_TOO_SMALL,
                    totalBytesCopied,
                    sampleSizeInBytes,
                    src.remaining(),
                    dst.remaining(),
                    -1L);
            return;
        }

        // The sample ends sampleSizeInBytes past the position it starts at.
        final int sampleEnd = src.position() + (int) sampleSizeInBytes;
        while (src.remaining() > NAL_UNIT_PREFIX.length) {
            // Read the 4-byte NAL unit header containing the size of each NAL sample.
            final int nalSize = src.getInt();
            if (nalSize <= 0) {
                adaptionStatus.set(
                        PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_NAL_SIZE_EMPTY,
                        totalBytesCopied,
                        sampleSizeInBytes,
                        src.remaining(),
                        dst.remaining(),
                        nalSize);
                return;
            }

            final int totalNalUnitSize = NAL_UNIT_PREFIX.length + nalSize;
            final long bytesCopiedAfterNalUnit = totalNalUnitSize + totalBytesCopied;

            // fail when (a) the copied slice would exceed the sampleSize
            // from the "sample" information (b) the nal unit size is greater than the size still
            // left in the "source" buffer (c) when copying the start codes and nal unit into the
            // "destination" buffer exceeds the "destination" size left.
            if (bytesCopiedAfterNalUnit > sampleSizeInBytes) {
                adaptionStatus.set(
                        PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_SIZE_AFTER_COPY_GREATER_THAN_DST_BUFFER_SIZE,
                        totalBytesCopied,
                        sampleSizeInBytes,
                        src.remaining(),
                        dst.remaining(),
                        nalSize);
                return;
            }

            if (nalSize > src.remaining()) {
                adaptionStatus.set(
                        PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_SAMPLE_SIZE,
                        totalBytesCopied,
                        sampleSizeInBytes,
                        src.remaining(),
                        dst.remaining(),
                        nalSize);
                return;
            }

            if (totalNalUnitSize > dst.remaining()) {
                adaptionStatus.set(
                        PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_NAL_SIZE_GREATER_THAN_DST_BUFFER_SIZE,
                        totalBytesCopied,
                        sampleSizeInBytes,
                        src.remaining(),
                        dst.remaining(),
                        nalSize);
                return;
            }

            //prepend the 0x00000001 start code to each NAL sample.
            dst.put(NAL_UNIT_PREFIX, 0, NAL_UNIT_PREFIX.length);
            // Narrowing the limit makes the bulk put copy exactly nalSize bytes.
            src.limit(src.position() + nalSize);
            dst.put(src);
            // The limit is restored to the end of the sample.
            src.limit(sampleEnd);
            totalBytesCopied = bytesCopiedAfterNalUnit;
        }

        // This runs before the zero check, so the zero-size error is reported only when
        // sampleSizeInBytes is also 0.
        if (totalBytesCopied != sampleSizeInBytes) {
            adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_BYTES_COPIED_NOT_EQUAL_TO_SRC_BUFFER_SIZE,
                    totalBytesCopied,
                    sampleSizeInBytes,
                    src.remaining(),
                    dst.remaining(),
                    -1L);
            return;
        }

        if (totalBytesCopied == 0) {
            adaptionStatus.set(
                    PlaybackException.PlaybackError.SAMPLE_ADAPTION_FAILURE_SRC_BUFFER_SIZE_ZERO,
                    totalBytesCopied,
                    sampleSizeInBytes,
                    src.remaining(),
                    dst.remaining(),
                    -1L);
            return;
        }

        adaptionStatus.set(null, totalBytesCopied, sampleSizeInBytes, src.remaining(), dst.remaining(), -1L);
    }
}
