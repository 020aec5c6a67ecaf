/*
 * Holds DRM licensing settings read from server config behind one lazily created shared instance.
 * These cover the PlayReady call timeout, the error codes that suggest a DRM reset, a Widevine
 * rental factor and several boolean switches. Getters read their ConfigurationValue on each call,
 * and the error-code set is rebuilt as integers each time it is requested.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.LicenseError;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Server Configuration for DRM
 */
public class LicensingConfig extends MediaConfigBase {

    /**
     * This is an instance field initialized in textual order, so it must stay above mCallTimeout,
     * which reads it.
     */
    private final TimeSpan DEFAULT_DRM_TIMEOUT = TimeSpan.fromSeconds(30.0);

    private static class Holder {
        static final LicensingConfig INSTANCE = new LicensingConfig();

        private Holder() {
        }
    }

    /**
     * Stored as a long in milliseconds: the 30-second default becomes 30000, and a server value is
     * read back as milliseconds.
     */
    private final TimeConfigurationValue mCallTimeout =
        newTimeConfigurationValue("drm_playreadyCallTimeoutMilliseconds",
            DEFAULT_DRM_TIMEOUT, TimeUnit.MILLISECONDS);

    private final ConfigurationValue<Boolean> mKeyIdMismatchDetectionEnabled =
        newBooleanConfigValue("drm_playreadyKeyIdMismatchDetectionEnabled", true);

    /**
     * The default holds each listed LicenseError code as a decimal string, joined with ';'.
     * Entries are converted to integers only in getErrorsToSuggestDrmResetFor.
     */
    private final ConfigurationValue<Set<String>> mErrorsToSuggestDrmResetFor =
        newSemicolonDelimitedStringSetConfigurationValue(
            "drm_playreadyErrorsToSuggestDrmResetFor",
            new String[]{
                Integer.toString(LicenseError.DRM_E_SECURESTORE_CORRUPT.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_INVALIDLICENSESTORE.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_DEVCERTREADERROR.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_DSTCORRUPTED.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_DSTBLOCKMISMATCH.getIntegerErrorCode()),
                Integer.toString(LicenseError.DRM_E_DISKSPACE_ERROR.getIntegerErrorCode())
            });

    /**
     * The default is 12 hours expressed in seconds, which is 43200.
     */
    private final ConfigurationValue<Long> mWidevineNonStartedRentalFactorInSeconds =
            newLongConfigValue("playback_widevineNonStartedRentalFactorInSeconds", TimeUnit.HOURS.toSeconds(12));


    private final ConfigurationValue<Boolean> mIsSoftwarePlayReadyChallengeReplaySupported =
            newBooleanConfigValue("playback_isSoftwarePlayReadyChallengeReplaySupported", true);

    private final ConfigurationValue<Boolean> mIsLicenseRightsValidationEnabled =
            newBooleanConfigValue("playback_isLicenseRightsValidationEnabled", true);

    private final ConfigurationValue<Boolean> mUseCurrentAccountToAcquireLicense =
            newBooleanConfigValue("playback_useCurrentAccountToAcquireLicense", true);

    /**
     * Private so the only instance is the one Holder creates.
     */
    private LicensingConfig() {
    }

    public TimeSpan getCallTimeout() {
        return mCallTimeout.getValue();
    }

    /**
     * Each entry goes through Long.decode and is narrowed to int, so hex or negative text is
     * accepted; for example, "4294967295" becomes -1. Unparsable entries are logged and dropped,
     * and an empty config yields an empty set. A new HashSet is returned on each call.
     */
    public Set<Integer> getErrorsToSuggestDrmResetFor() {
        return createIntegerSetFromConfigurationValueStringSet(mErrorsToSuggestDrmResetFor);
    }

    public boolean getKeyIdMismatchDetectionEnabled() {
        return mKeyIdMismatchDetectionEnabled.getValue();
    }

    public boolean getUseCurrentAccountToAcquireLicense() {
        return mUseCurrentAccountToAcquireLicense.getValue();
    }

    public long getWidevineNonStartedRentalFactorInSeconds() {
        return mWidevineNonStartedRentalFactorInSeconds.getValue();
    }

    public boolean isLicenseRightsValidationEnabled() {
        return mIsLicenseRightsValidationEnabled.getValue();
    }

    public boolean isSoftwarePlayReadyChallengeReplaySupported() {
        return mIsSoftwarePlayReadyChallengeReplaySupported.getValue();
    }

    public static LicensingConfig getInstance() {
        return Holder.INSTANCE;
    }
}
