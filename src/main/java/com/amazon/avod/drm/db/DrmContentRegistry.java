package com.amazon.avod.drm.db;

import com.amazon.avod.drm.playready.PlayReadyContentIdentifier;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The registry of the licenses recorded on the device: which title holds which DRM asset, with
 * what rights, and which owners (accounts) licensed it.
 *
 * @deprecated  Should be deleted at the earliest opportunity as it uses a deprecated concept.
 */
@Deprecated
public interface DrmContentRegistry {
    /**
     * @return the ids of every owner that licensed a title.
     */
    Set<String> getAllOwners();

    /**
     * @return the ids of the owners that licensed the given title.
     */
    Set<String> getAllOwnersForAsin(@Nonnull String asin);

    /**
     * @return every license record.
     */
    List<DrmContentRecord> getAllRecords();

    /**
     * @return the content that no owner other than the given customer licensed.
     */
    ImmutableList<PlayReadyContentIdentifier> getContentExclusivelyLicensedBy(@Nonnull String customerId);

    /**
     * @return the DRM asset id recorded for the title, null when there is none.
     */
    String getDrmAssetIdentifier(String asin);

    /**
     * @return the license record of the title, null when there is none.
     */
    DrmContentRecord getLicenseRecord(String asin);

    /**
     * @return the rights recorded for the title, null when there is no record.
     */
    DrmContentRights getLicenseRights(String asin);

    long getRecordCount();

    Set<String> getRegisteredASINs();

    /**
     * Records (or replaces) the license of a title.
     */
    void recordLicense(String asin, String drmAssetId, DrmContentRights drmRights);

    /**
     * Records that the given owner licensed the title.
     */
    void recordOwner(String asin, String parentAsinOwner);

    void removeAllEntries();

    void removeExpiredEntries();

    void removeLicenseRecords(@Nonnull ImmutableList<String> asinsToBeDeleted);

    void removeOwnerEntries(@Nonnull String ownerId);
}
