package com.amazon.avod.media.drm;

import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.playback.drm.DrmScheme;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link DrmFramework} that can also open the sessions that decrypt samples for a decoder.
 */
public interface DrmSession extends DrmFramework {
    /**
     * @param encryptionInitData the DRM initialization data of the content
     * @param decryptionKeyIdAsBytes the id of the key that decrypts the samples, if known
     * @param licenseKeyIdAsBytes the id of the key of the license, if known
     * @param keySetIdAsBase64 the id of a stored offline license, if any
     * @param drmScheme the scheme of the content
     * @return a session that decrypts samples
     */
    @Nonnull
    DrmCryptoSession openDrmCryptoSession(@Nonnull byte[] encryptionInitData, @Nullable byte[] decryptionKeyIdAsBytes,
            @Nullable byte[] licenseKeyIdAsBytes, @Nullable String keySetIdAsBase64, @Nonnull DrmScheme drmScheme)
            throws DrmLicensingException;
}
