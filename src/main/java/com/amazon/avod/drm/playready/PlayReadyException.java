package com.amazon.avod.drm.playready;

import com.amazon.avod.media.framework.error.LicenseError;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Thrown by the software PlayReady library (including its native methods) and its set-up, with the
 * licensing error that caused it.
 */
public class PlayReadyException extends Exception {
    private static final long serialVersionUID = 1L;

    private final LicenseError mLicenseError;

    public PlayReadyException(final String message, @Nonnull final LicenseError licenseError) {
        super(message);
        mLicenseError = Preconditions.checkNotNull(licenseError, "licenseError");
    }

    @Nonnull
    public LicenseError getLicenseError() {
        return mLicenseError;
    }
}
