/*
 * Decrypts PlayReady-protected audio and video samples in software for a MediaCodec pipeline.
 * decryptSample copies the sample into a native buffer obtained from SoftwarePlayReadyDrmFramework
 * and pads it to a 4-byte boundary. It then appends a little-endian metadata block built by
 * getEncryptionMetaData and sized by getEncryptionMetadataLength, decrypts through the framework,
 * and copies the plaintext back into the caller's buffer. The metadata buffer is reused across
 * calls, and the mutex serialises that reuse.
 */
package com.amazon.avod.media.drm;

import android.media.MediaCodec;
import android.media.MediaCrypto;

import com.amazon.avod.drm.SoftwarePlayReadyDrmFramework;
import com.amazon.avod.drm.playready.PlayReadyException;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.media.framework.memory.DoublingGrowableBuffer;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * The SoftwarePlayReadyCryptoSession is an implementation of the {@link DrmCryptoSession} interface that
 * provides software implementation for PlayReady DRM scheme.
 * <p>
 * Samples are decrypted in place through the associated {@link SoftwarePlayReadyDrmFramework};
 * {@link #release()} does nothing.
 */
@NotThreadSafe
public class SoftwarePlayReadyCryptoSession implements DrmCryptoSession {

    // Initial capacity of the encryption metadata data structure
    private static final int INITIAL_ENCRYPTION_METADATA_SIZE = 1024;

    /**
     * Five 4-byte ints, matching the five ints that getEncryptionMetaData writes as the footer.
     */
    private static final int DRMMETADATABLOCK_FOOTER_SIZE = 20; // sizeof(DrmMetaDataBlockFooter)

    /**
     * Bytes counted for each encrypted region's block in the metadata length.
     */
    private static final int DRMMETADATABLOCK_PER_ENCRYPTED_REGION_STRUCTURE_SIZE = 48; // sizeof(DrmMetaDataBlock)

    /**
     * Both the padded sample and the metadata length must be multiples of this width.
     */
    private static final int BUFFER_ALIGNMENT = 4;

    /**
     * Guards the whole of decryptSample, including the shared mEncryptionMetadata buffer.
     */
    private final Object mMutex = new Object();
    private final SoftwarePlayReadyDrmFramework mSoftwarePlayReadyDrmFramework;
    /**
     * Reused scratch space for metadata, enlarged on demand by ensureCapacity.
     */
    private final GrowableBuffer mEncryptionMetadata = new DoublingGrowableBuffer(INITIAL_ENCRYPTION_METADATA_SIZE);

    /**
     * CTOR
     *
     * @param softwarePlayReadyDrmFramework if this argument is null, an exception will be thrown and no instance will be created.
     */
    public SoftwarePlayReadyCryptoSession(@Nonnull final SoftwarePlayReadyDrmFramework softwarePlayReadyDrmFramework) {

        // Fails fast with a NullPointerException, so no session can hold a null framework.
        mSoftwarePlayReadyDrmFramework = Preconditions.checkNotNull(softwarePlayReadyDrmFramework, "softwarePlayReadyDrmFramework");
    }

    private int alignToWidth(final int value, final int width) {
        Preconditions.checkArgument(value >= 0);
        Preconditions.checkArgument(width > 0);
        // Rounds up to the next multiple of width, e.g. value 13, width 4 gives 16/4*4 = 16, while
        // 12 stays 12.
        return (value + width - 1) / width * width;
    }

    /**
     * Returns null when encryptionMetaDataSize is 0; otherwise it returns the whole backing array,
     * which may be longer than the size asked for, so callers copy only encryptionMetaDataSize
     * bytes.
     */
    private byte[] getEncryptionMetaData(@Nonnull final SampleMetadata sampleMetadata, final int clearRegionCount, final int encryptionMetaDataSize) {

        final SampleEncryptionInfo sampleEncryptionInfo = sampleMetadata.getSampleEncryptionInfo();
        final EncryptedBufferRegion[] encryptedRegions = sampleEncryptionInfo.getEncryptedRegions();

        byte[] encryptionMetaData = null;

        if (0 != encryptionMetaDataSize) {
            byte[] iv = sampleEncryptionInfo.getInitializationVector();

            mEncryptionMetadata.ensureCapacity(encryptionMetaDataSize);

            final ByteBuffer buffer = mEncryptionMetadata.getByteBuffer();
            // Metadata is read in little-endian order, so the byte order is set before any put.
            buffer.order(ByteOrder.LITTLE_ENDIAN);

            // One metadata block per encrypted region
            for (final EncryptedBufferRegion region : encryptedRegions) {
                // Each block is seven ints, the IV, a long and an int; with an 8-byte IV this
                // fills the 48 bytes counted per region.
                buffer.putInt(45);
                buffer.putInt(1);
                buffer.putInt(clearRegionCount);
                buffer.putInt(2131755012);
                buffer.putInt(25);
                // Region offsets are shifted past the codec data that precedes the sample payload.
                buffer.putInt(region.getOffset() + sampleMetadata.getSampleCodecDataLength());
                buffer.putInt(region.getLength());
                buffer.put(iv);
                buffer.putLong(0);
                buffer.putInt(0);
            }

            // Footer
            buffer.putInt(0);
            // Footer of five ints, 20 bytes, matching DRMMETADATABLOCK_FOOTER_SIZE.
            buffer.putInt(1);
            buffer.putInt(clearRegionCount);
            buffer.putInt(0);
            buffer.putInt(0);

            encryptionMetaData = buffer.array();
        }

        return encryptionMetaData;
    }

    private int getEncryptionMetadataLength(@Nonnull final SampleEncryptionInfo sampleEncryptionInfo) {
        // For example, 2 regions give 20 + 48 * 2 = 116 bytes. Since 20 and 48 are both multiples
        // of 4, the alignment check holds for any region count.
        final int encryptionMetadataLength = DRMMETADATABLOCK_FOOTER_SIZE + (DRMMETADATABLOCK_PER_ENCRYPTED_REGION_STRUCTURE_SIZE * sampleEncryptionInfo.getEncryptedRegions().length);
        Preconditions.checkState((encryptionMetadataLength % BUFFER_ALIGNMENT) == 0, "Encryption region length not %d-byte-aligned", BUFFER_ALIGNMENT);
        return encryptionMetadataLength;
    }

    /**
     * Always returns null; when decryption happens, it overwrites the sample in place. The caller
     * must pass a buffer whose position marks the end of the written sample, because the buffer is
     * flipped before copying. On return the buffer holds size decrypted bytes from position 0.
     */
    @Override
    public MediaCodec.CryptoInfo decryptSample(@Nonnull final ByteBuffer buffer, @Nonnull final SampleMetadata sampleMetadata) throws DrmLicensingException {

        synchronized (mMutex) {

            Preconditions.checkNotNull(buffer, "buffer");
            Preconditions.checkNotNull(sampleMetadata, "sampleMetadata");

            final SampleType sampleType = sampleMetadata.getSampleType();
            final int size = sampleMetadata.getSize();

            Preconditions.checkNotNull(sampleType, "sampleType");
            Preconditions.checkArgument(sampleType == SampleType.AUDIO_SAMPLE || sampleType == SampleType.VIDEO_SAMPLE, "sample type should be audio or video");
            // Size excludes extra data and must be positive before alignment and buffer sizing.
            Preconditions.checkArgument(size > 0, "size without extra data should be greater than 0");

            final SampleEncryptionInfo sampleEncryptionInfo = sampleMetadata.getSampleEncryptionInfo();
            // Samples without encryption info are left as they are.
            if (sampleEncryptionInfo != null) {
                final EncryptedBufferRegion[] encryptedRegions = sampleEncryptionInfo.getEncryptedRegions();
                // An empty region list is only logged, and the sample passes through unchanged.
                if (encryptedRegions.length <= 0) {
                    DLog.warnf("Encrypted region length should be greater than 0, length = %s", encryptedRegions.length);
                } else {
                    final int encryptionMetadataLength = getEncryptionMetadataLength(sampleEncryptionInfo);
                    // The clear region count is always passed as 0 here.
                    byte[] encryptionMetadata = getEncryptionMetaData(sampleMetadata, 0, encryptionMetadataLength);
                    Preconditions.checkNotNull(encryptionMetadata, "EncryptionMetadata cannot be null");

                    // The native buffer holds the 4-byte aligned sample followed by the encryption metadata
                    final int fourByteAlignedLength = alignToWidth(size, BUFFER_ALIGNMENT);
                    // For example, a 13-byte sample with one region needs 68 + 16 = 84 bytes.
                    final int nativeBufferCapacity = encryptionMetadataLength + fourByteAlignedLength;

                    if (encryptionMetadataLength > 0) {
                        try {
                            final ByteBuffer dupBuffer = mSoftwarePlayReadyDrmFramework.getSampleBuffer(sampleType, nativeBufferCapacity);

                            // A null native buffer is reported as an allocation failure, not a
                            // NullPointerException.
                            if (null == dupBuffer) {
                                throw new DrmLicensingException(
                                        LicenseError.AIV_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE,
                                        String.format("Unable to allocate native buffer of size %s, sampleType %s", nativeBufferCapacity, sampleType));
                            }

                            // Limits the caller's buffer to the written sample so that only those
                            // bytes are copied.
                            buffer.flip();

                            dupBuffer.clear();
                            dupBuffer.position(0);
                            dupBuffer.put(buffer);

                            // pad the sample to be 4 byte aligned
                            int paddedLength = size;
                            // For example, a size of 13 appends 3 zero bytes, reaching 16.
                            while ((paddedLength % BUFFER_ALIGNMENT) != 0) {
                                dupBuffer.put((byte) 0);
                                paddedLength++;
                            }

                            // Checked before writing so that a short native buffer gives a
                            // licensing error instead of a BufferOverflowException.
                            if (dupBuffer.remaining() < encryptionMetadataLength) {
                                throw new DrmLicensingException(
                                        LicenseError.AIV_PLAYREADY_NATIVE_BUFFER_OVERFLOW,
                                        String.format("Error EncryptionMetadataLength = %s, BufferLimit() = %s, FourByteAlignedLength() = %s RemainingBuffer = %s",
                                                encryptionMetadataLength,
                                                buffer.limit(),
                                                nativeBufferCapacity,
                                                dupBuffer.remaining()));
                            }
                            dupBuffer.put(encryptionMetadata, 0, encryptionMetadataLength);

                            // The native decrypt reads the sample and metadata from the start of
                            // the buffer.
                            dupBuffer.position(0);

                            // Passes both the full capacity holding the metadata and the unpadded
                            // sample size.
                            mSoftwarePlayReadyDrmFramework.decrypt(sampleType, dupBuffer, nativeBufferCapacity, size);

                            buffer.clear();
                            // flip followed by limit(size) leaves only the first size bytes,
                            // dropping the padding and metadata before the copy back.
                            dupBuffer.flip();
                            dupBuffer.limit(size);
                            buffer.put(dupBuffer);

                        } catch (final PlayReadyException e) {
                            throw new DrmLicensingException(
                                    LicenseError.AIV_PLAYREADY_NATIVE_BUFFER_ALLOCATION_FAILURE,
                                    "Failed to allocate native buffer",
                                    e
                            );
                        }

                    } else {
                        DLog.warnf("Received a request to decrypt content with encryption metadata of length %s. Returning without performing decryption", encryptionMetadataLength);
                    }
                }
            }
        }

        // The sample is decrypted in place, so no crypto info is returned
        return null;
    }

    @Override
    public MediaCrypto getMediaCrypto() {
        // No MediaCrypto exists for this session, since samples are decrypted in software by
        // decryptSample.
        return null;
    }

    @Override
    public void release() {
    }
}
