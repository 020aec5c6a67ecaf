package com.amazon.avod.userdownload.reporting;

import com.amazon.avod.drm.db.DrmRecord;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the different ways that a {@link DrmRecord} can be changed in terms of its license and error code state.
 */
public enum DrmRecordChangeType {
    /**
     * Added a new record that has an error code.
     */
    RECORD_ADDED("RecordAdded"),
    /**
     * Removed an existing record.
     */
    RECORD_REMOVED("RecordRemoved"),
    /**
     * DRM scheme on the record has changed.
     */
    DRM_SCHEME_CHANGE("DrmSchemeChange"),

    /**
     * Renderer scheme on the record has changed.
     */
    RENDERER_SCHEME_CHANGE("RendererSchemeChange"),
    /**
     * Change in state was from a non-null error code (or no record) to a null error code.
     */
    LICENSE_ACQUIRED("LicenseAcquired"),
    /**
     * Change in state was from a null error code to a non-null error code.
     */
    LICENSE_LOST("LicenseLost"),
    /**
     * Neither record has an error code, and the license type differs.
     */
    LICENSE_TYPE_CHANGE("LicenseTypeChange"),
    /**
     * Change in state was to a different error code.
     */
    ERROR_CODE_CHANGE("ErrorCodeChange");

    @Nonnull
    private final String mEventSubtype;

    DrmRecordChangeType(@Nonnull final String eventSubtypePostfix) {
        // For example, LICENSE_LOST gives "DrmStateChange:LicenseLost".
        mEventSubtype = "DrmStateChange" + ":" + eventSubtypePostfix;
    }

    @Nullable
    public static DrmRecordChangeType determineChangeType(@Nullable final DrmRecord old, @Nullable final DrmRecord updated) {
        if (old == null && updated == null) {
            return null;
        }

        if (old == null) {
            // The updated value is being initially set.
            return updated.getErrorCode() == null ? LICENSE_ACQUIRED : RECORD_ADDED;
        } else if (updated == null) {
            // The updated value is being cleared.
            return RECORD_REMOVED;
        }

        if (old.getDrmScheme() != updated.getDrmScheme()) {
            return DRM_SCHEME_CHANGE;
        }

        if (old.getRendererSchemeType() != updated.getRendererSchemeType()) {
            return RENDERER_SCHEME_CHANGE;
        }

        // Only whether an error code is present is compared here. Different non-null codes are
        // handled below.
        final boolean oldNoError = old.getErrorCode() == null;
        final boolean newNoError = updated.getErrorCode() == null;

        if (oldNoError != newNoError) {
            return newNoError ? LICENSE_ACQUIRED : LICENSE_LOST;
        }
        
        if (newNoError) {
            // Assumes both records return stored rights whenever neither has an error code.
            if (old.getDrmStoredRights().getLicenseType() != updated.getDrmStoredRights().getLicenseType()) {
                return LICENSE_TYPE_CHANGE;
            }
        } else {
            // Compared with !=, so two codes differ only if they are different references.
            if (old.getErrorCode() != updated.getErrorCode()) {
                return ERROR_CODE_CHANGE;
            }
        }
        
        return null;
    }

    @Nonnull
    public String getEventSubtype() {
        return mEventSubtype;
    }
}
