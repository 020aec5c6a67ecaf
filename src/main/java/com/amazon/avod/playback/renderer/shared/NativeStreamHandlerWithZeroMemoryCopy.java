/*
 * Hands codec configuration, samples and end-of-stream markers to the native wrapper without
 * staging bytes in a shared transfer buffer. Each submission is wrapped in a SampleMetadata that
 * carries the codec bytes or the sample's ByteBuffer, and is queued with
 * queueToSampleMetaDataList. initialize must run before any submit call, because it stores
 * mNativeWrapper and then calls flush to reset the frame counter to zero. Codec and sample
 * submissions each take the current mFrameIndex and then advance it, so the native side sees a
 * gap-free index sequence starting at zero after each flush.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.playback.util.CodecConfig;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.BufferFlags;
import com.amazon.avod.playback.renderer.StreamHandlerBase;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Common handler for native stream types (audio and video), handling the details of frame submission. This does not need a transfer buffer as the sample
 * is wrapped in SampleMetaData and queued as a jni parameter
 */
public class NativeStreamHandlerWithZeroMemoryCopy extends StreamHandlerBase {

    /**
     * Returns the sample's own buffer unless the holder reports that it needs backing; in that
     * case the bytes are copied into a fresh heap buffer, so the queued metadata does not point at
     * the holder's storage.
     */
    private ByteBuffer getSampleByteBuffer(@Nonnull final SampleHolder sampleHolder) {
        final ByteBuffer byteBuffer = sampleHolder.getData();
        if (!sampleHolder.getNeedsBacking()) {
            return byteBuffer;
        }
        // Copy the sample into a newly allocated heap buffer
        final ByteBuffer destBuffer = ByteBuffer.allocate(byteBuffer.capacity());
        // Rewinding sets the position to 0 but leaves the limit alone, so the bytes from 0 up to
        // the source limit are copied; the destination has the same capacity, so put cannot
        // overflow.
        byteBuffer.rewind();
        destBuffer.put(byteBuffer);
        // Rewound so the consumer reads from byte 0; the destination limit stays at its capacity,
        // so if the source limit was below capacity the tail is zero-filled.
        destBuffer.rewind();
        return destBuffer;
    }

    private void submitSampleMetaData(@Nullable final SampleMetadata sampleMetadata,
                              final boolean isVideo,
                              final int size,
                              final int realSize,
                              final int bufferFlags,
                              final long pts,
                              final long frameIndex,
                              final int bitrate) throws PlaybackException {
        // The size check is the only validation here, because no offsets into a shared buffer are
        // involved; for example, a padded size of 12 with a real size of 10 passes.
        if (size < realSize) {
            throw new IllegalStateException("Buffer size " + size + " < frame size " + realSize);
        }

        // Needs mNativeWrapper set by initialize; sampleMetadata is null only for end-of-stream.
        mNativeWrapper.queueToSampleMetaDataList(sampleMetadata, isVideo, size, realSize, bufferFlags, pts, frameIndex, bitrate);
    }

    @Override
    public void flush() {
        // Locking on this makes the base flush and the counter reset a single step with respect to
        // other code that synchronizes on this handler.
        synchronized (this) {
            super.flush();
            mFrameIndex = 0;
        }
    }

    @Override
    public void initialize(@Nonnull final SampleType type, @Nonnull final TrackAdapter trackAdapter,
                           @Nonnull final CodecConfig codecConfig, @Nonnull final NativeRendererJniBase nativeWrapper) throws PlaybackException {
        mNativeWrapper = Preconditions.checkNotNull(nativeWrapper, "nativeWrapper");
        Preconditions.checkNotNull(codecConfig, "codecConfig");
        super.initialize(type, codecConfig);
        // Resets mFrameIndex to 0, so the first submission after initialize uses index 0.
        flush();
    }

    @Override
    public void submitCodecData(final SampleCodecData codecData, final long startTimeNanos) throws PlaybackException {
        final byte[] byteArray = codecData.getRawBytes();

        // Have to align this to 4 bytes even if there's no actual buffer data
        final int bufferSize = byteArray.length;
        final int paddedSize = alignToWidth(bufferSize, 4);

        // Now mark the buffer positions for the renderer so it can consume it
        final SampleMetadata sampleMetadata =
                SampleMetadata.newSampleMetaData(0 , TimeUnit.NANOSECONDS.toMicros(startTimeNanos), BufferFlags.CODEC_CONFIG, (isVideo(
                    ) ? SampleType.VIDEO_SAMPLE : SampleType.AUDIO_SAMPLE), 0, codecData.getRawBytes(), null, null);
        // The codec bytes travel inside the metadata, whose size is 0 and whose sample buffer is
        // null; the padded and real lengths are passed alongside it.
        submitSampleMetaData(sampleMetadata, isVideo(), paddedSize, bufferSize, BufferFlags.CODEC_CONFIG, TimeUnit.NANOSECONDS.toMicros(startTimeNanos),
                mFrameIndex, 0);
        mFrameIndex++;
    }

    @Override
    public void submitEos(final long startTimeNanos) throws PlaybackException {
        // End-of-stream has no payload: fixed 4-byte sizes, null metadata, and no frame index
        // increment.
        final int paddedSize = 4;
        final int bufferSize = 4;

        // Now mark the buffer positions for the renderer so it can consume it
        submitSampleMetaData(null, isVideo(), paddedSize, bufferSize, BufferFlags.END_OF_STREAM, TimeUnit.NANOSECONDS.toMicros(startTimeNanos), mFrameIndex, 0);

        // Now set EOS in renderer
        mNativeWrapper.setEndOfStream();
    }

    @Override
    public void submitSampleContent(@Nonnull final SampleHolder sampleHolder) throws PlaybackException {
        final int bufferSize = sampleHolder.getSize();
        // Either the holder's buffer or a heap copy of it, depending on getNeedsBacking.
        final ByteBuffer byteBuffer = getSampleByteBuffer(sampleHolder);
        int paddedSize = alignToWidth(bufferSize, 4);

        // Default to no encryption material
        ByteBuffer encryptionInfo = null;
        int metaLen = 0;
        final SampleMetadata sampleMetadata;

        // Read off encryption information, if any
        final SampleEncryptionInfo sampleEncryptionInfo = sampleHolder.getEncryptionInfo();
        if (sampleEncryptionInfo != null) {
            encryptionInfo = getEncryptionMetadata(null, sampleEncryptionInfo, 0);
            metaLen = getEncryptionMetadataLength(sampleEncryptionInfo);
            // The encryption metadata length is added on top of the aligned sample size, so the
            // declared size covers both parts.
            paddedSize += metaLen;
            final int bufferFlags = BufferFlags.getFlags(encryptionInfo != null);

            // Encrypted path: the raw encryption buffer and its length go into the metadata
            // together with the sample buffer; codec data and the fragment URL are null.
            sampleMetadata =
                    SampleMetadata.newSampleMetaDataWithRawEncryptionInfo(bufferSize, TimeUnit.NANOSECONDS.toMicros(sampleHolder.getPresentationTime()), bufferFlags, sampleHolder.getType(), 0,
                            encryptionInfo, metaLen, sampleHolder.getBitrate(), null, byteBuffer, null);
        } else {
            // Unencrypted path: the metadata itself carries flags 0 and no encryption material,
            // while the flags computed below are passed to the wrapper separately.
            sampleMetadata =
                    SampleMetadata.newSampleMetaData(bufferSize, TimeUnit.NANOSECONDS.toMicros(sampleHolder.getPresentationTime()), 0, sampleHolder.getType(), sampleHolder.getBitrate(),
                            null, byteBuffer, null);
        }
        // Now mark the buffer positions for the renderer so it can consume it
        final int bufferFlags = BufferFlags.getFlags(encryptionInfo != null);
        // Sizes are checked in submitSampleMetaData before queuing, and the frame index advances
        // only if queuing returns without throwing.
        submitSampleMetaData(sampleMetadata, isVideo(), paddedSize, bufferSize, bufferFlags,
                TimeUnit.NANOSECONDS.toMicros(sampleHolder.getPresentationTime()), mFrameIndex, sampleHolder.getBitrate());
        mFrameIndex++;
    }
}
