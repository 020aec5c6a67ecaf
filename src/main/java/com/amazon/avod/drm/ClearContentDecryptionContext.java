package com.amazon.avod.drm;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.drm.DrmScheme;

import javax.annotation.Nonnull;

/**
 * The decryption context of content that is not encrypted: there is nothing to set up or release,
 * and a decryption failure cannot be repaired.
 */
class ClearContentDecryptionContext implements DecryptionContext {
    @Nonnull
    @Override
    public DrmScheme getDrmScheme() {
        return DrmScheme.NONE;
    }

    @Override
    public void initialize() {
        // Clear content needs no license and no DRM session.
    }

    @Override
    public void repairDecryptionInitializationFailure(final MediaException originalException) throws MediaException {
        // Without DRM there is no license to reacquire, so the failure stands.
        throw originalException;
    }

    @Override
    public void shutdown() {
        // Nothing was set up by initialize.
    }
}
