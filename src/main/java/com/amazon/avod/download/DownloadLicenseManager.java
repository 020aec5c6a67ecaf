package com.amazon.avod.download;

import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Queries, refreshes and removes the licences of downloaded content.
 */
public interface DownloadLicenseManager {
    /**
     * @return the rights stored for the DRM asset, or absent if it has no licence.
     */
    @Nonnull
    Optional<DrmStoredRights> getLicenseState(@Nonnull String drmAssetId) throws LicenseQueryException;

    boolean isLicensingEnabled();

    void refreshLicense(@Nonnull DrmPersistenceInfo drmPersistenceInfo, @Nonnull String drmSessionId)
            throws LicenseQueryException;

    void removeAllLicenses();

    void removeLicense(@Nonnull String drmAssetId, @Nullable String subAssetId, @Nonnull DrmScheme drmScheme,
            @Nonnull RendererSchemeType rendererSchemeType);
}
