/*
 * Builds the MediaCodec.CryptoInfo that tells the decoder which bytes of each sample are clear and
 * which are encrypted, and which key and IV to use for them. decryptSample leaves the sample
 * buffer untouched and only derives that description from the sample metadata. Each session holds
 * one key ID per track type and, outside tests, the MediaCrypto it hands out and later releases.
 */
package com.amazon.avod.media.drm;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCrypto;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.playback.drm.EncryptedBufferRegion;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.playback.sampling.SampleEncryptionInfo;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * {@link DrmCryptoSession} based on {@link android.media.MediaCrypto}
 */
@TargetApi(18)
@NotThreadSafe
public class MediaCryptoSession implements DrmCryptoSession {

    private final MediaCrypto mMediaCrypto;
    private final byte[] mVideoKeyId;
    private final byte[] mAudioKeyId;
    /**
     * When true, samples with no encryption info still get a CryptoInfo covering the whole sample
     * in unencrypted mode instead of none.
     */
    private final boolean mGenerateCryptoInfoForClearSamples;

    /**
     * Test-only constructor with no MediaCrypto, so getMediaCrypto returns null and release does
     * nothing.
     */
    @VisibleForTesting
    MediaCryptoSession(@Nonnull final byte[] videoKeyId, @Nullable final byte[] audioKeyId) {
        // Key IDs are cloned so later changes to the caller's arrays cannot change the keys used
        // here.
        mVideoKeyId = Preconditions.checkNotNull(videoKeyId, "videoKeyId").clone();
        if (audioKeyId != null) {
            mAudioKeyId = audioKeyId.clone();
        } else {
            mAudioKeyId = null;
        }
        mMediaCrypto = null;
        mGenerateCryptoInfoForClearSamples = false;
    }

    public MediaCryptoSession(@Nonnull final byte[] videoKeyId,
            @Nullable final byte[] audioKeyId,
            @Nonnull final MediaCrypto mediaCrypto,
            final boolean generateCryptoInfoForClearSamples) {
        mVideoKeyId = Preconditions.checkNotNull(videoKeyId, "videoKeyId").clone();
        if (audioKeyId != null) {
            mAudioKeyId = audioKeyId.clone();
        } else {
            mAudioKeyId = null;
        }
        mMediaCrypto = Preconditions.checkNotNull(mediaCrypto, "mediaCrypto");
        mGenerateCryptoInfoForClearSamples = generateCryptoInfoForClearSamples;
    }

    /**
     * Returns null for a clear sample when clear-sample generation is off, or when there are no
     * encrypted regions.
     */
    private MediaCodec.CryptoInfo generateCryptoInfo(@Nonnull final SampleMetadata sampleMetadata) {
        SampleEncryptionInfo sampleEncryptionInfo = sampleMetadata.getSampleEncryptionInfo();
        boolean isClearTextSubSample = false;
        if (sampleEncryptionInfo == null) {
            if (!mGenerateCryptoInfoForClearSamples) {
                return null;
            }
            // A clear sample becomes encryption info sized to the whole sample, flagged so the
            // mode below is unencrypted.
            sampleEncryptionInfo = SampleEncryptionInfo.generateClearTextEncryptionInfo(sampleMetadata.getSize());
            isClearTextSubSample = true;
        }

        MediaCodec.CryptoInfo cryptoInfo = null;
        final EncryptedBufferRegion[] encryptedBufferRegions = sampleEncryptionInfo.getEncryptedRegions();
        if (encryptedBufferRegions != null && encryptedBufferRegions.length > 0) {
            int[] numBytesOfEncryptedData = new int[encryptedBufferRegions.length];
            int[] numBytesOfClearData = new int[encryptedBufferRegions.length];
            int prevEndOfEncryptedData = 0;

            cryptoInfo = new MediaCodec.CryptoInfo();
            // Each subsample's clear count is the gap since the previous region's end, and the
            // first also covers the codec data. With codec data 10 and regions (offset 4, length
            // 100) and (offset 120, length 50), this gives clear 14 then 16 and encrypted 100 then
            // 50.
            for (int idx = 0; idx < encryptedBufferRegions.length; idx++) {
                final int startOfEncryptedData = encryptedBufferRegions[idx].getOffset();
                numBytesOfClearData[idx] = (idx == 0 ? sampleMetadata.getSampleCodecDataLength() : 0)
                                       + (startOfEncryptedData - prevEndOfEncryptedData);
                numBytesOfEncryptedData[idx] = encryptedBufferRegions[idx].getLength();
                prevEndOfEncryptedData = encryptedBufferRegions[idx].getOffset()
                                       + encryptedBufferRegions[idx].getLength();
            }

            // Audio samples use the audio key ID, which may be null, and every other sample type
            // uses the video key ID.
            cryptoInfo.set(encryptedBufferRegions.length, numBytesOfClearData, numBytesOfEncryptedData,
                    sampleMetadata.getSampleType().equals(SampleType.AUDIO_SAMPLE) ? mAudioKeyId : mVideoKeyId,
                    getInitializationVector(sampleEncryptionInfo), isClearTextSubSample ? MediaCodec.CRYPTO_MODE_UNENCRYPTED
                            : MediaCodec.CRYPTO_MODE_AES_CTR);

        } else {
            // The null CryptoInfo from this branch is returned to the caller unchanged.
            DLog.warnf("EncryptedRegion[] was null or empty!");
        }

        return cryptoInfo;
    }

    /*
     * Returns the sample's Initialization Vector in reversed byte order, in a 16-byte array.
     */
    private byte[] getInitializationVector(SampleEncryptionInfo sampleEncryptionInfo) {
        byte[] sampleInitializationVector = sampleEncryptionInfo.getInitializationVector();
        byte[] initializationVectorBytes = new byte[16];

        // For an 8-byte IV b0..b7, the result is b7..b0 followed by 8 zero bytes.
        for (int i = 0; i < sampleInitializationVector.length; i++) {
            initializationVectorBytes[i] = sampleInitializationVector[sampleInitializationVector.length - (i + 1)];
        }
        return initializationVectorBytes;
    }

    /**
     * The sample buffer is only null-checked, and the returned CryptoInfo is null whenever
     * generateCryptoInfo yields none.
     */
    @Override
    public MediaCodec.CryptoInfo decryptSample(@Nonnull final ByteBuffer sample, @Nonnull final SampleMetadata sampleMetadata)
            throws DrmLicensingException {
        Preconditions.checkNotNull(sample, "sample");
        Preconditions.checkNotNull(sampleMetadata, "sampleMetadata");

        final MediaCodec.CryptoInfo cryptoInfo = generateCryptoInfo(sampleMetadata);

        return cryptoInfo;
    }

    @Nullable
    @Override
    public MediaCrypto getMediaCrypto() {
        return mMediaCrypto;
    }

    @Override
    public void release() {
        // The null check covers sessions built with the test constructor.
        if (mMediaCrypto != null) {
            mMediaCrypto.release();
        }
    }
}
