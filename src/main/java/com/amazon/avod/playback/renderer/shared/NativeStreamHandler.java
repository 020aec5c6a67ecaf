package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.playback.util.CodecConfig;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.media.playback.util.TrackAdaptionStatus;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.BufferFlags;
import com.amazon.avod.playback.renderer.StreamHandlerBase;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Common handler for native stream types (audio and video), handling the details of frame submission.
 */
public class NativeStreamHandler extends StreamHandlerBase {
    /**
     * Transfer buffer used to copy data to the renderer, allocated by the native wrapper.
     */
    private ByteBuffer mTransferBuffer;

    /**
     * The next frame index to be used by this stream. When {@link #flush} is called, this stream restarts at index
     * zero, and then increments from there when sample data is submitted.
     */
    private long mFrameIndex = 0;

    /**
     * Preallocated buffer to be used for encryption info copy.
     */
    private final GrowableBuffer mEncryptionMetaData = new DoublingGrowableBuffer(1024);

    /**
     * Reusable trackAdaptionStats
     */
    private final TrackAdaptionStatus mTrackAdaptionStatus = new TrackAdaptionStatus();

    /**
     * Adapter for when the format of sample data needs adaptation to meet the
     * format requirements of the native playback system.
     */
    private TrackAdapter mTrackAdapter;

    /**
     * Reset under the instance lock so a concurrent submit never sees the base state flushed while
     * the frame index is still at its old value.
     */
    @Override
    public void flush() {
        synchronized (this) {
            super.flush();
            mFrameIndex = 0;
        }
    }

    /**
     * Binds the stream to the native wrapper and allocates its transfer buffer in native memory.
     * The transfer buffer is audio or video depending on the sample type. Ends with a flush, so
     * the first submitted frame gets index zero.
     */
    @Override
    public void initialize(@Nonnull final SampleType type, @Nonnull final TrackAdapter trackAdapter, @Nonnull final CodecConfig codecConfig, final NativeRendererJniBase nativeWrapper) throws PlaybackException {
        mTrackAdapter = Preconditions.checkNotNull(trackAdapter, "trackAdapter");

        // Runs after the trackAdapter check and before the size and the audio/video choice below
        // are read, so the base class has already seen type and codecConfig.
        super.initialize(type, codecConfig);
        this.mNativeWrapper = nativeWrapper;

        final int size = getBufferSize();
        DLog.logf("Allocating %s-byte buffer for stream %s (fourCC %s)",
                size, type, codecConfig.getFourCC());

        if (!isVideo()) {
            mTransferBuffer = mNativeWrapper.allocateCyclicAudioBuffer(size);
        } else {
            mTransferBuffer = mNativeWrapper.allocateCyclicVideoBuffer(size);
        }
        // Start from a clean state: base state is flushed and the frame index reset to zero.
        flush();
    }

    @Override
    public void submitCodecData(final SampleCodecData codecData, final long startTimeNanos) throws PlaybackException {
        final byte[] buffer = codecData.getRawBytes();

        // Have to align this to 4 bytes even if there's no actual buffer data
        final int bufferSize = buffer.length;
        // Rounds up to a multiple of 4, e.g. 37 bytes of codec data reserve 40. Only the 37 real
        // bytes are written. The renderer is told both sizes.
        final int paddedSize = alignToWidth(bufferSize, 4);
        final int offset = getWritableRegion(paddedSize);
        // Encrypted samples and the renderer rely on 4-byte alignment, so a misaligned region is
        // refused rather than written.
        if (offset % 4 != 0) {
            throw new IllegalStateException("Target offset not 4-byte-aligned");
        }

        // Write to buffer
        mTransferBuffer.position(offset);
        mTransferBuffer.put(buffer, 0, bufferSize);

        // Now mark the buffer positions for the renderer so it can consume it
        submitSample(isVideo(), offset, paddedSize, bufferSize, BufferFlags.CODEC_CONFIG, TimeUnit.NANOSECONDS.toMicros(startTimeNanos), mFrameIndex, 0);
        // Codec data takes a frame index just like a media sample.
        mFrameIndex++;
    }

    @Override
    public void submitEos(final long startTimeNanos) throws PlaybackException {
        // EOS still reserves a 4-byte region so the renderer has a valid, aligned slot to consume.
        // The frame index is not advanced because nothing may follow it.
        final int bufferSize = 4;
        final int paddedSize = bufferSize;
        final int offset = getWritableRegion(paddedSize);

        // No need to write to buffer with no actual content

        // Now mark the buffer positions for the renderer so it can consume it
        submitSample(isVideo(), offset, paddedSize, bufferSize, BufferFlags.END_OF_STREAM, TimeUnit.NANOSECONDS.toMicros(startTimeNanos), mFrameIndex, 0);

        // Now set EOS in renderer
        mNativeWrapper.setEndOfStream();
    }

    /**
     * Writes one sample into the cyclic transfer buffer, adapting its format if needed. Encryption
     * metadata, if any, is appended after it on a 4-byte boundary.
     */
    @Override
    public void submitSampleContent(@Nonnull final SampleHolder sampleHolder) throws PlaybackException {

        final int bufferSize = sampleHolder.getSize();
        int paddedSize = alignToWidth(bufferSize, 4);

        // Default to no encryption material
        ByteBuffer meta = null;
        int metaLen = 0;

        // Read off encryption information, if any
        final SampleEncryptionInfo encryptionInfo = sampleHolder.getEncryptionInfo();
        if (encryptionInfo != null) {
            // Reuses the preallocated buffer so no allocation happens per encrypted sample.
            meta = getEncryptionMetadata(mEncryptionMetaData, encryptionInfo, 0);
            metaLen = getEncryptionMetadataLength(encryptionInfo);
            // Region layout is aligned sample then metadata, e.g. 1001-byte sample and 40-byte
            // metadata reserve 1004 + 40 = 1044 bytes.
            paddedSize += metaLen;
        }

        // Copy frame into target byte buffer, with alignment correction
        final int offset = getWritableRegion(paddedSize);
        if (offset % 4 != 0) {
            throw new IllegalStateException("Target offset not 4-byte-aligned");
        }
        mTransferBuffer.position(offset);

        // If needed, adapt stream on the fly
        final long pts = sampleHolder.getPresentationTime();
        // Writes from the current position set just above. The reused status object carries the
        // adapter's result and is checked right after.
        mTrackAdapter.writeAdaptedSample(sampleHolder.getData(), mTransferBuffer , bufferSize, mTrackAdaptionStatus);
        if (mTrackAdaptionStatus.getError() != null) {
            throw new PlaybackException(mTrackAdaptionStatus.getError(),
                    String.format("Failed to adapt sample @ %d, Error: %d %d %d %d %d",
                            pts, mTrackAdaptionStatus.getFragmentBufferSize(), mTrackAdaptionStatus.getSrcBufferRemaining(),
                            mTrackAdaptionStatus.getDstBufferRemaining(), mTrackAdaptionStatus.getBytesWritten(),
                            mTrackAdaptionStatus.getNALSampleSize()));
        }

        // If encrypted, copy the extra encryption data into the buffer
        // Ensure the encryption data starts on a 4-byte boundary
        if (meta != null) {
            // Zero-fills from the sample size up to the next multiple of 4, e.g. 1001 adds 3 zero
            // bytes before the metadata.
            for (int i = bufferSize; i % 4 != 0; ++i) {
                mTransferBuffer.put((byte) 0);
            }
            // The reused buffer may be larger than this sample's metadata, so only metaLen bytes
            // are copied.
            meta.limit(metaLen);
            mTransferBuffer.put(meta);
        }
        final int bufferFlags = BufferFlags.getFlags(meta != null);

        // Now mark the buffer positions for the renderer so it can consume it
        submitSample(isVideo(), offset, paddedSize, bufferSize, bufferFlags, TimeUnit.NANOSECONDS.toMicros(sampleHolder.getPresentationTime()), mFrameIndex, sampleHolder.getBitrate());
        mFrameIndex++;
    }

    /**
     * Returns the offset in the native cyclic buffer of this stream's type where size bytes can be
     * written.
     */
    private int getWritableRegion(final int size) throws PlaybackException {
        final int offset;
        if (!isVideo()) {
            offset = mNativeWrapper.getWritableAudioRegion(size);
        } else {
            offset = mNativeWrapper.getWritableVideoRegion(size);
        }
        return offset;
    }

    private void submitSample(final boolean isVideo,
                              final int offset,
                              final int size,
                              final int realSize,
                              final int bufferFlags,
                              final long pts,
                              final long frameIndex,
                              final int bitrate) throws PlaybackException {
        // Both bounds are checked before queueing so the native side never reads outside the
        // transfer buffer.
        if (offset + size > getBufferSize()) {
            throw new IllegalStateException("Target offset " + offset + " + size " + size
                    + " > buffer size " + getBufferSize());
        }

        if (offset < 0) {
            throw new IllegalStateException("Target offset < 0");
        }
        // The padded region must hold the whole real frame; padding may only add bytes.
        if (size < realSize) {
            throw new IllegalStateException(
                    "Buffer size " + size + " < frame size " + realSize);
        }

        mNativeWrapper.queueSample(isVideo, offset, size, realSize, bufferFlags, pts, frameIndex, bitrate);
    }
}
