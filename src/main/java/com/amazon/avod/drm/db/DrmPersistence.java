package com.amazon.avod.drm.db;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The store of the DRM license records of downloaded content.
 */
public interface DrmPersistence {
    /**
     * @return every stored record.
     */
    @Nonnull
    Set<DrmPersistenceInfo> getAllRecords();

    /**
     * @param drmAssetId the DRM asset id (encryption header) of the content.
     * @return the records stored for that asset, empty when there are none.
     */
    @Nonnull
    Set<DrmPersistenceInfo> getLicenseRecordsFromDrmPersistence(String drmAssetId);

    /**
     * Stores the record of the given asset, replacing the one stored before.
     */
    void upsertToDrmPersistence(@Nonnull String drmAssetId, @Nonnull DrmRecord record);
}
