package com.amazon.avod.drm;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;

import javax.annotation.Nonnull;

/**
 * What a playback session needs to decrypt its content: set up before playback, repaired when
 * decryption fails to initialize, shut down after playback.
 */
public interface DecryptionContext {
    /**
     * @return the DRM scheme protecting the content; {@link DrmScheme#NONE} for clear content.
     */
    @Nonnull
    DrmScheme getDrmScheme();

    /**
     * Prepares decryption before playback starts.
     */
    void initialize() throws MediaException;

    /**
     * Tries to repair a failure to initialize decryption, or rethrows the original exception when
     * it cannot.
     */
    void repairDecryptionInitializationFailure(MediaException originalException) throws MediaException;

    /**
     * Releases what {@link #initialize()} set up.
     */
    void shutdown();
}
