package com.amazon.avod.userdownload;

import com.amazon.avod.acos.StorageHelper.StorageLocation;
import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/** Describes the physical location of a downloaded video. */
public enum UserDownloadLocation implements MetricParameter {
    /** The video is stored in internal storage. */
    INTERNAL_STORAGE(StorageLocation.INTERNAL_STORAGE, "INTERNAL_STORAGE", "INTERNAL"),

    /** The video is stored in external storage, i.e., a file on a memory card. */
    SD_CARD(StorageLocation.SD_CARD, "SD_CARD", "SD");

    private final StorageLocation mStorageLocation;
    private final String mPersistenceName;
    private final String mShortName;

    /**
     * Constructor.
     * @param location the device-agnostic version of this location.
     * @param persistenceName String to persist this enum value to disk. DO NOT CHANGE OR YOU WILL
     * BREAK BACKWARD COMPATIBILITY.
     * @param shortName a shortened version of the name for external use.
     */
    private UserDownloadLocation(@Nonnull final StorageLocation location,
                                 @Nonnull final String persistenceName,
                                 @Nonnull final String shortName) {
        mStorageLocation = checkNotNull(location, "location");
        mPersistenceName = checkNotNull(persistenceName, "persistenceName");
        mShortName = checkNotNull(shortName, "shortName");
    }

    /** Gets the download location given its persistence name. */
    @Nonnull
    public static UserDownloadLocation fromPersistenceName(@Nonnull final String persistenceName) {
        checkNotNull(persistenceName, "persistenceName");
        // The scan is an exact, case-sensitive match against each constant's persisted name, not
        // its enum name(), so the two can diverge without breaking lookups.
        for (final UserDownloadLocation location : values()) {
            if (location.getPersistenceName().equals(persistenceName)) {
                return location;
            }
        }
        // An unrecognised stored name is never mapped to a default location; callers reading
        // persisted data must be ready for this exception.
        throw new IllegalArgumentException("Unsupported download location: " + persistenceName);
    }

    /** Gets the name of this location for persisting to disk. */
    @Nonnull
    public String getPersistenceName() {
        return mPersistenceName;
    }

    /** Gets a shorter version of the name, for external use. */
    @Nonnull
    public String getShortName() {
        return mShortName;
    }

    /**
     * Returns the StorageLocation enum that describes this download location in a
     * device-independent way.
     */
    @Nonnull
    public StorageLocation getStorageLocation() {
        return mStorageLocation;
    }

    @Override
    @Nonnull
    public String toReportableString() {
        // Metrics report the persistence name, so changing a persistence name also changes
        // reported metric values, not just what is read back from disk.
        return getPersistenceName();
    }
}
