package com.amazon.avod.drm;

import com.amazon.avod.drm.db.DrmPersistence;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.drm.db.DrmStoredRightsWithId;
import com.amazon.avod.drm.event.LicenseAcquisitionEventReporter;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.support.ConsumptionType;
import com.amazon.avod.media.playback.support.ResetObserver;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The DRM system of the player: acquires, checks, refreshes and deletes the licenses of streamed
 * and downloaded content, and brackets each playback with the DRM framework.
 */
public interface BaseDrmSystem {
    /**
     * Gives the system the store of the download license records; the other calls wait for it.
     */
    void initialize(@Nonnull DrmPersistence drmPersistence);

    /**
     * Prepares the DRM framework for a playback about to start.
     */
    void initializePlayback(@Nonnull DrmScheme drmScheme, @Nonnull RendererSchemeType rendererSchemeType)
            throws DrmLicensingException;

    /**
     * Releases the DRM framework after a playback, and synchronizes the license of a download.
     */
    void shutdownPlayback(@Nonnull String titleId, @Nonnull String encryptionHeader,
            @Nonnull ConsumptionType consumptionType, @Nonnull DrmScheme drmScheme,
            @Nonnull RendererSchemeType rendererSchemeType);

    /**
     * Shuts the active DRM session down.
     *
     * @return true if the framework shut a session down.
     */
    boolean shutdownDrmSession(@Nonnull DrmScheme drmScheme, @Nonnull RendererSchemeType rendererSchemeType);

    /**
     * Makes sure a valid license for the content is in the license store, requesting one from the
     * license service when none is.
     *
     * @return the stored rights of the license and the key id it is stored under.
     * @throws DrmLicensingException if no valid license can be had.
     */
    @Nonnull
    DrmStoredRightsWithId acquireLicense(@Nonnull String titleId,
            @Nonnull String encryptionHeader,
            @Nonnull String ownerId,
            @Nonnull DrmScheme contentDrmScheme,
            @Nonnull RendererSchemeType contentRendererSchemeType,
            @Nonnull ConsumptionType consumptionType,
            @Nonnull ContentType contentType,
            @Nonnull LicenseAcquisitionEventReporter eventReporter,
            boolean isDash,
            @Nullable String offlineKeyId,
            boolean isOffscreenPlayback,
            @Nullable String videoMaterialType,
            @Nullable String playbackToken) throws DrmLicensingException;

    void refreshLicenses(@Nonnull List<String> drmAssetIdList) throws DrmLicensingException;

    void deleteLicense(@Nonnull String drmAssetId, @Nullable String offlineKeyId, @Nonnull DrmScheme drmScheme,
            @Nonnull RendererSchemeType rendererSchemeType);

    void deleteAllLicenses();

    void deleteExpiredLicenses();

    /**
     * @return the rights of the license stored for the asset, null when none is known.
     */
    @Nullable
    DrmStoredRights getLicenseStatus(@Nonnull String drmAssetId) throws DrmLicensingException;

    /**
     * Requests a fresh license for a download record.
     *
     * @return the rights of the new license.
     */
    DrmStoredRights refreshLicense(@Nonnull DrmPersistenceInfo persistenceInfo, @Nullable String oldVideoMaterialType)
            throws DrmLicensingException;

    /**
     * Registers an observer told when the DRM state is reset after repeated failures.
     */
    void addResetObserver(@Nonnull ResetObserver observer);

    /**
     * Counts an exception towards an automatic reset of the DRM state.
     *
     * @return the exception to report, which may differ from the one given.
     */
    @Nonnull
    MediaException handlePossibleAutoResetException(@Nonnull MediaException e);

    boolean isLicensingEnabled(@Nullable DrmScheme drmScheme, @Nullable RendererSchemeType rendererSchemeType);
}
