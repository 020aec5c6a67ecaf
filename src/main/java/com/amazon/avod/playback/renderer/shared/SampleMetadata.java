/*
 * Holds one sample's description for native queueing: size, presentation time in microseconds,
 * flags, type, codec-data length, bitrate and an optional fragment URL. The payload references
 * (codec bytes, the sample ByteBuffer and raw encryption metadata) are not final and can be
 * dropped with clearSampledata. Encryption comes in one of two exclusive forms: a parsed
 * SampleEncryptionInfo, which the private factory deep-copies, or a raw ByteBuffer plus its
 * length, which is kept by reference. The public newSampleMetaData and
 * newSampleMetaDataWithEncryptionInfo factories go through the private factory; the raw variant
 * uses the public constructor directly. Codec arrays and sample buffers are stored without
 * copying.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleType;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URL;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SampleMetadata {
    private final int mSize;
    private final long mPresentationTimeUs;
    private final int mFlags;
    private final SampleType mSampleType;
    /**
     * Set only through the encryption-info factories; the other newSampleMetaData paths pass 0.
     */
    private final int mSampleCodecDataLength;
    /**
     * Null on the raw-encryption path, and on the parsed path whenever no encryption info was
     * given.
     */
    private final SampleEncryptionInfo mSampleEncryptionInfo;
    private final int mSampleBitrate;
    /**
     * This field and the three after it are not final so that clearSampledata can release them
     * while the descriptive fields stay intact.
     */
    private byte[] mCodecData;
    private ByteBuffer mSampleData;
    private ByteBuffer mEncryptionMetaData;
    private int mEncryptionMetadatalength;
    private URL mFragmentUrl;


    /**
     * Parsed-encryption form: the raw encryption buffer and length always start as null and 0, and
     * the codec array is kept by reference.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2",
            justification = "To enforce immutability of codec data array, it is best to either clone "
                    + "it or use ImmutableList, but then we will be copying it every time we need to use it, which is extra allocation at a "
                    + "time where we care greatly about performance")
    private SampleMetadata(final int size, final long presentationTimeUs, final int flags,
                           @Nonnull final SampleType sampleType, final int sampleCodecDataLength,
                           final SampleEncryptionInfo sampleEncryptionInfo,
                           final int bitrate, @Nullable final byte[] codecData,
                           @Nullable final ByteBuffer byteBuffer,
                           @Nullable final URL fragmentUrl) {
        this.mSampleType = Preconditions.checkNotNull(sampleType, "sampleType");
        this.mSize = size;
        this.mPresentationTimeUs = presentationTimeUs;
        this.mFlags = flags;
        this.mSampleCodecDataLength = sampleCodecDataLength;
        this.mSampleEncryptionInfo = sampleEncryptionInfo;
        this.mSampleBitrate = bitrate;
        this.mCodecData = codecData;
        this.mSampleData = byteBuffer;
        this.mEncryptionMetaData = null;
        this.mEncryptionMetadatalength = 0;
        this.mFragmentUrl = fragmentUrl;
    }

    /**
     * Raw-encryption form: the buffer is required and mSampleEncryptionInfo is always null, so an
     * instance never holds both encryption representations.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2",
            justification = "To enforce immutability of codec data array, it is best to either clone "
                    + "it or use ImmutableList, but then we will be copying it every time we need to use it, which is extra allocation at a "
                    + "time where we care greatly about performance")
    public SampleMetadata(final int size, final long presentationTimeUs, final int flags,
                           @Nonnull final SampleType sampleType, final int sampleCodecDataLength,
                           @Nonnull final ByteBuffer encryptionMetaData,
                           final int encryptionMetadatalength,
                           final int bitrate, final byte[] codecData,
                           final ByteBuffer byteBuffer,
                           @Nullable final URL fragmentUrl) {
        this.mSampleType = Preconditions.checkNotNull(sampleType, "sampleType");
        this.mSize = size;
        this.mPresentationTimeUs = presentationTimeUs;
        this.mFlags = flags;
        this.mSampleCodecDataLength = sampleCodecDataLength;
        this.mEncryptionMetaData = Preconditions.checkNotNull(encryptionMetaData, "encryptionMetaData");
        this.mEncryptionMetadatalength = encryptionMetadatalength;
        this.mSampleEncryptionInfo = null;
        this.mSampleBitrate = bitrate;
        this.mCodecData = codecData;
        this.mSampleData = byteBuffer;
        this.mFragmentUrl = fragmentUrl;
    }


    /**
     * Deep-copies the encryption info so later changes to the caller's region objects or IV array
     * cannot alter this metadata; a null input leaves the field null.
     */
    private static SampleMetadata newSampleMetaData(final int size, final long presentationTimeUs, final int flags,
                           @Nonnull final SampleType sampleType, final int sampleCodecDataLength,
                           final SampleEncryptionInfo sampleEncryptionInfo,
                           final int bitrate, @Nullable final byte[] codecData,
                           @Nullable final ByteBuffer byteBuffer,
                           @Nullable final URL fragmentUrl) {
        SampleEncryptionInfo copySampleEncryptionInfo = null;

        // Deep copy encryption info
        if (sampleEncryptionInfo != null) {
            EncryptedBufferRegion[] originalInfo = sampleEncryptionInfo.getEncryptedRegions();
            EncryptedBufferRegion[] copiedInfo = new EncryptedBufferRegion[originalInfo.length];
            for ( int iii = 0 ; iii < originalInfo.length ;  ++iii) {
                // Each region is rebuilt from its offset and length; for example, 2 source regions
                // give a new array of 2 new region objects.
                copiedInfo[iii] = new EncryptedBufferRegion(originalInfo[iii].getOffset(), originalInfo[iii].getLength());
            }
            byte[] originalIV = sampleEncryptionInfo.getInitializationVector();
            // The copy is sized by the IV array's length, while the separately stored IV length
            // value is carried over unchanged below.
            byte[] copiedIV = new byte[originalIV.length];
            for (int iii = 0 ; iii < copiedIV.length ; ++iii) {
                copiedIV[iii] = originalIV[iii];
            }
            copySampleEncryptionInfo = new SampleEncryptionInfo(copiedInfo, copiedIV, sampleEncryptionInfo.getInitializationVectorLength());
        }

        return new SampleMetadata(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength, copySampleEncryptionInfo, bitrate,
                codecData, byteBuffer, fragmentUrl);
    }

    /**
     * Description only: no codec bytes, no sample buffer, codec-data length 0 and no encryption.
     */
    public static SampleMetadata newSampleMetaData(final int size, final long presentationTimeUs, final int flags,
                                                       @Nonnull final SampleType sampleType, final int bitrate, @Nullable final URL fragmentUrl) {
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType,0, null,
                bitrate, null, null, fragmentUrl);
    }

    /**
     * Carries a payload without encryption; the codec-data length is fixed at 0 regardless of the
     * codecData length.
     */
    public static SampleMetadata newSampleMetaData(final int size, final long presentationTimeUs, final int flags,
                                                       @Nonnull final SampleType sampleType, final int bitrate, final byte[] codecData,
                                                       final ByteBuffer byteBuffer,
                                                       @Nullable final URL fragmentUrl) {
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, 0, null,
                bitrate, codecData, byteBuffer, fragmentUrl);
    }

    public static SampleMetadata newSampleMetaDataWithEncryptionInfo(final int size, final long presentationTimeUs, final int flags,
                                                   @Nonnull final SampleType sampleType, final int sampleCodecDataLength,
                                                   final SampleEncryptionInfo sampleEncryptionInfo,
                                                   final int bitrate,
                                                   @Nullable final URL fragmentUrl) {
        // Rejects null up front, so metadata built here always gets a deep-copied encryption info.
        Preconditions.checkNotNull(sampleEncryptionInfo, "sampleEncryptionInfo");
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength, sampleEncryptionInfo,
                bitrate, null, null, fragmentUrl);
    }

    public static SampleMetadata newSampleMetaDataWithEncryptionInfo(final int size, final long presentationTimeUs, final int flags,
                                                                         @Nonnull final SampleType sampleType, final int sampleCodecDataLength,
                                                                         final SampleEncryptionInfo sampleEncryptionInfo,
                                                                         final int bitrate, final byte[] codecData, final ByteBuffer byteBuffer,
                                                                         @Nullable final URL fragmentUrl) {
        // Same as the overload above, but with codec bytes and a sample buffer attached by
        // reference.
        Preconditions.checkNotNull(sampleEncryptionInfo, "sampleEncryptionInfo");
        return newSampleMetaData(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength, sampleEncryptionInfo,
                bitrate, codecData, byteBuffer, fragmentUrl);
    }

    public static SampleMetadata newSampleMetaDataWithRawEncryptionInfo(final int size, final long presentationTimeUs, final int flags,
                                                                         @Nonnull final SampleType sampleType, final int sampleCodecDataLength,
                                                                         @Nonnull final ByteBuffer encryptionMetaData,
                                                                         final int encryptionMetadatalength,
                                                                         final int bitrate, final byte[] codecData,
                                                                         final ByteBuffer byteBuffer, @Nullable final URL fragmentUrl) {
        // The encryption buffer is stored as given, not copied, so its contents and position
        // belong to the caller; the constructor checks it for null again.
        Preconditions.checkNotNull(encryptionMetaData, "encryptionMetaData");
        return new SampleMetadata(size, presentationTimeUs, flags, sampleType, sampleCodecDataLength, encryptionMetaData,
                encryptionMetadatalength,
                bitrate, codecData, byteBuffer, fragmentUrl);
    }

    /**
     * Drops only the payload references and resets the raw length to 0; size, time, flags, type,
     * bitrate, parsed encryption info and URL remain, so the getters for the cleared fields then
     * return null or 0.
     */
    public void clearSampledata() {
        mSampleData = null;
        mCodecData = null;
        mEncryptionMetaData = null;
        mEncryptionMetadatalength = 0;
    }

    @Nullable
    @SuppressFBWarnings(value = "EI_EXPOSE_REP",
            justification = "To enforce immutability of this array, it is best to either clone "
                    + "it or use ImmutableList, but then we will be copying it every time we need to use it, which is extra allocation at a "
                    + "time where we care greatly about performance")
    public byte[] getCodecData() {
        // Returns the stored array itself, so writes through it affect this metadata.
        return mCodecData;
    }

    public int getFlags() {
        return mFlags;
    }

    @Nullable
    public URL getFragmentUrl() {
        return mFragmentUrl;
    }

    public long getPresentationTimeUs() {
        return mPresentationTimeUs;
    }

    @Nullable
    public ByteBuffer getRawEncryptionMetaData() {
        // Null unless built through the raw-encryption path, and also null after clearSampledata.
        return mEncryptionMetaData;
    }

    public int getRawEncryptionMetaDataLength() {
        // The length passed at construction; 0 for the other paths or after clearSampledata.
        return mEncryptionMetadatalength;
    }

    public int getSampleBitrate() {
        return mSampleBitrate;
    }

    public int getSampleCodecDataLength() {
        return mSampleCodecDataLength;
    }

    @Nullable
    public ByteBuffer getSampleData() {
        return mSampleData;
    }

    /**
     * Null on the raw-encryption path and whenever no encryption info was supplied.
     */
    public SampleEncryptionInfo getSampleEncryptionInfo() {
        return mSampleEncryptionInfo;
    }

    @Nonnull
    public SampleType getSampleType() {
        return mSampleType;
    }

    public int getSize() {
        return mSize;
    }
}
