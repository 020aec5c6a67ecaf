package com.amazon.avod.media.drm;

import android.media.MediaCodec;
import android.media.MediaCrypto;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decrypts the samples of one playback for a {@link MediaCodec}.
 */
public interface DrmCryptoSession {
    /**
     * Prepares an encrypted sample for the decoder.
     *
     * @return the crypto info to queue the sample with, or null when the sample is now clear
     */
    @Nullable
    MediaCodec.CryptoInfo decryptSample(@Nonnull ByteBuffer sample, @Nonnull SampleMetadata sampleMetadata)
            throws DrmLicensingException;

    /**
     * @return the crypto object to configure the decoder with, or null when the decoder gets clear samples
     */
    @Nullable
    MediaCrypto getMediaCrypto();

    /**
     * Releases the session.
     */
    void release();
}
