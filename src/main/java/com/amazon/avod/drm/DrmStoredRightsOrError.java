/*
 * Holds the result of a stored-rights lookup as exactly one of two values: the rights or a
 * LicenseError. Each constructor fills one side and sets the other to null, and hasError() tells
 * the two apart.
 */
package com.amazon.avod.drm;

import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.error.LicenseError;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A data class that contains either the DrmStoredRights instance or the LicenseError and optional error message,
 * never both.
 */
public class DrmStoredRightsOrError {
    @Nullable private final DrmStoredRights mDrmStoredRights;
    @Nullable private final LicenseError mLicenseError;
    @Nonnull  private final String mErrorMessage;

    public DrmStoredRightsOrError(@Nonnull final DrmStoredRights drmStoredRights) {
        mDrmStoredRights = Preconditions.checkNotNull(drmStoredRights, "drmStoredRights");
        mLicenseError = null;
        // A success result carries an empty message, so getErrorMessage() never returns null.
        mErrorMessage = "";
    }

    public DrmStoredRightsOrError(@Nonnull final LicenseError licenseError,
                                  @Nullable final String errorMessage) {
        mDrmStoredRights = null;
        mLicenseError = Preconditions.checkNotNull(licenseError, "licenseError");
        // A null message is normalized to an empty string. For example, new
        // DrmStoredRightsOrError(error, null).getErrorMessage() returns an empty string, not null.
        mErrorMessage = errorMessage == null ? "" : errorMessage;
    }

    @Nullable
    public DrmStoredRights getDrmStoredRights() {
        return mDrmStoredRights;
    }

    @Nonnull
    public String getErrorMessage() {
        return mErrorMessage;
    }

    @Nullable
    public LicenseError getLicenseError() {
        return mLicenseError;
    }

    public boolean hasError() {
        // Decided only by the error field. When this returns true, getDrmStoredRights() returns
        // null.
        return mLicenseError != null;
    }
}
