package com.amazon.avod.playback.renderer;

import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.playback.util.CodecConfig;
import com.amazon.avod.media.playback.util.TrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.renderer.shared.NativeCodecTypes;
import com.amazon.avod.playback.renderer.shared.NativeRendererJniBase;
import com.amazon.avod.playback.sampling.SampleCodecData;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nullable;

/**
 * Shared sample submission for one stream. submitSample and flush lock on this instance, so a
 * flush cannot interleave with a sample's codec data, content and EOS writes.
 */
public abstract class StreamHandlerBase {
    /** Every new audio buffer size should be at least 2MB in size. */
    private static final int AUDIO_BUFFER_SIZE = 2 * 1024 * 1024;

    /** Every new AVC video buffer size should be at least 8MB in size. */
    private static final int AVC_VIDEO_BUFFER_SIZE = 8 * 1024 * 1024;

    /** Every new HEVC video buffer size should be at least 20MB in size. */
    private static final int HEVC_VIDEO_BUFFER_SIZE = 20 * 1024 * 1024;

    /** Make the size of the buffer 4 bytes aligned. */
    public static final int BUFFER_ALIGNMENT = 4;

    /** The number of metadata bytes written for each EncryptedBufferRegion. */
    public static final int DRMMETADATABLOCK_PER_ENCRYPTED_REGION_STRUCTURE_SIZE = 48;

    /** The number of footer bytes written after the encrypted regions. */
    public static final int DRMMETADATABLOCK_FOOTER_SIZE = 20;

    /** The initial size of the encryption metadata buffer. */
    public static final int INITIAL_ENCRYPTION_METADATA_SIZE = 1024;

    /** The minimum size of a frame buffer. */
    public static final int MINIMUM_FRAME_SIZE = BUFFER_ALIGNMENT;

    private SampleType mType;
    private int mCodecType;
    private SampleCodecData mLastCodecData;
    protected NativeRendererJniBase mNativeWrapper;

    /** The decode time of the most recently submitted sample, expressed in nanoseconds. */
    private volatile long mLastSubmittedDecodeTimeInNanoseconds = 0;

    protected boolean mIsDone = false;
    protected long mFrameIndex = 0;

    /**
     * Returns the size by aligning the input <tt>size</tt> to next highest multiple of <tt>alignTo</tt> bytes. This
     * will round the size to <tt>alignTo</tt> bytes.
     *
     * @param size original size of the buffer.
     * @param alignTo size to align to.
     * @return new aligned to buffer size.
     * @throws IllegalArgumentException if the specified <tt>alignTo</tt> is less than 1 or if <tt>size</tt> is
     *         negative.
     */
    @VisibleForTesting
    public static int alignToWidth(final int size, final int alignTo) {
        Preconditions.checkArgument(size >= 0);
        Preconditions.checkArgument(alignTo > 0);

        // Rounds up to the next multiple, e.g. size 10 with alignTo 4 gives 12, and 0 stays 0. The
        // int sum overflows to a negative value when size + alignTo - 1 exceeds Integer.MAX_VALUE.
        return ((size + alignTo - 1) / alignTo) * alignTo;
    }

    public void initialize(final SampleType type, final CodecConfig codecConfig) throws PlaybackException {
        mType = Preconditions.checkNotNull(type, "type");
        // The codec type set here drives getBufferSize. Before initialization mType is null, so
        // getBufferSize reports the audio size.
        mCodecType = NativeCodecTypes.valueOf(codecConfig.getFourCC());
    }

    public abstract void initialize(final SampleType type, final TrackAdapter track,
            final CodecConfig codec, final NativeRendererJniBase base) throws PlaybackException;

    public void flush() {
        synchronized (this) {
            // Clearing the last codec data forces the next sample after a flush to resubmit codec
            // data.
            mLastCodecData = null;
            mIsDone = false;
            mLastSubmittedDecodeTimeInNanoseconds = 0;
        }
    }

    public int getBufferSize() {
        // 613 is the native HEVC codec type
        return isVideo() ? (mCodecType == 613 ? HEVC_VIDEO_BUFFER_SIZE : AVC_VIDEO_BUFFER_SIZE)
                : AUDIO_BUFFER_SIZE;
    }

    public void submitSample(final SampleHolder sample) throws PlaybackException {
        synchronized (this) {
            // A sample without codec bytes is rejected before anything is sent to the native side.
            if (sample.getCodecData() == null || sample.getCodecData().getRawBytes() == null) {
                DLog.errorf("Missing codecData");
                throw new IllegalArgumentException("Missing codecData");
            }
            // Only resubmit the codec data when it changes
            if (mLastCodecData == null || !mLastCodecData.equals(sample.getCodecData())) {
                // Codec data goes out before the sample content it configures, and only when it
                // differs from the previous sample's data.
                submitCodecData(sample.getCodecData(), sample.getPresentationTime());
                mLastCodecData = sample.getCodecData();
            }
            // Recorded before content submission, so the time is updated even if
            // submitSampleContent throws.
            mLastSubmittedDecodeTimeInNanoseconds = sample.getDecodeTime();
            submitSampleContent(sample);
            if (sample.getIsLastInStream()) {
                // EOS follows the last sample's content; mIsDone is set only once submitEos
                // returns without throwing.
                submitEos(sample.getPresentationTime());
                mIsDone = true;
            }
        }
    }

    public abstract void submitCodecData(final SampleCodecData codecData, long presentationTimeForErrorReporting) throws PlaybackException;

    public abstract void submitSampleContent(final SampleHolder sample) throws PlaybackException;

    public abstract void submitEos(long presentationTimeForErrorReporting) throws PlaybackException;

    /**
     * Returns null when there is no encryption info or no regions. Each region writes 7 ints, the
     * IV, a long and an int; to fill the 48 bytes counted per region, the IV must be 8 bytes. The
     * footer is 5 ints, 20 bytes.
     */
    public ByteBuffer getEncryptionMetadata(@Nullable final GrowableBuffer buffer, final SampleEncryptionInfo encInfo, final int textureId) {
        ByteBuffer result = null;
        if (encInfo != null) {
            final EncryptedBufferRegion[] encryptedRegions = encInfo.getEncryptedRegions();
            if (encryptedRegions != null && encryptedRegions.length != 0) {
                // The same IV is used for all regions
                final byte[] iv = encInfo.getInitializationVector();
                final int encryptionMetadataLength = getEncryptionMetadataLength(encInfo);
                if (buffer != null) {
                    // Capacity is ensured before the ByteBuffer is fetched, so the writes below go
                    // to a buffer of at least the metadata length.
                    buffer.ensureCapacity(encryptionMetadataLength);
                }
                if (buffer == null) {
                    result = ByteBuffer.allocate(encryptionMetadataLength);
                } else {
                    result = buffer.getByteBuffer();
                }
                // The native reader expects little-endian fields; ByteBuffer defaults to
                // big-endian.
                result.order(ByteOrder.LITTLE_ENDIAN);
                for (final EncryptedBufferRegion region : encryptedRegions) {
                    result.putInt(45);
                    result.putInt(1);
                    result.putInt(textureId);
                    result.putInt(2131755012);
                    result.putInt(25);
                    result.putInt(region.getOffset());
                    result.putInt(region.getLength());
                    result.put(iv);
                    result.putLong(0x0);
                    result.putInt(0x0);
                }
                result.putInt(0x0);
                result.putInt(1);
                result.putInt(textureId);
                result.putInt(0x0);
                result.putInt(0x0);
                ((Buffer) result).clear();
            }
        }
        return result;
    }

    public int getEncryptionMetadataLength(final SampleEncryptionInfo encInfo) {
        int result = 0;
        if (encInfo != null) {
            final EncryptedBufferRegion[] encryptedRegions = encInfo.getEncryptedRegions();
            if (encryptedRegions != null && encryptedRegions.length != 0) {
                // 20 bytes plus 48 per region, e.g. 2 regions give 116. With these constants the
                // total is always a multiple of 4, so the check below trips only if a size
                // constant changes.
                result = DRMMETADATABLOCK_FOOTER_SIZE
                        + DRMMETADATABLOCK_PER_ENCRYPTED_REGION_STRUCTURE_SIZE * encryptedRegions.length;
                if (result % BUFFER_ALIGNMENT != 0) {
                    throw new IllegalStateException("Encryption region length not 4-byte-aligned");
                }
            }
        }
        return result;
    }

    public boolean isDone() {
        return mIsDone;
    }

    protected boolean isVideo() {
        return mType == SampleType.VIDEO_SAMPLE;
    }

    public long getLastSubmittedDecodeTimeInNanos() {
        return mLastSubmittedDecodeTimeInNanoseconds;
    }
}
