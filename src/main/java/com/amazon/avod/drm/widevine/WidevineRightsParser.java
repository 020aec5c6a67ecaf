package com.amazon.avod.drm.widevine;

import com.amazon.avod.drm.DrmStoredRightsOrError;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.config.LicensingConfig;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Responsible for conversion of a Widevine rights map to {@link DrmStoredRights}
 * for determining playback rights.
 */
public class WidevineRightsParser {

    /**
     * Indicates whether Playback of the content is allowed.
     * @param rightsMap Map containing rights information to be checked
     * @return True if playback is allowed as indicated by the PlayAllowed key in the rightsMap
     */
    private static boolean checkPlaybackAllowed(@Nonnull final Map<String, Object> rightsMap) {
        // This assumes validate has already run, since an absent key would throw here. Any value
        // whose string form is not "true", ignoring case, denies playback.
        final String playAllowed = rightsMap.get("PlayAllowed").toString();
        boolean allowed = true;

        //Playback is explicitly allowed or not allowed
        if (!playAllowed.equalsIgnoreCase("True")) {
            DLog.devf("The rights map %s key does not allow playback with the value set to: %s",
                       "PlayAllowed",
                       playAllowed);
            allowed = false;
        }

        return allowed;

    }

    /**
     * Returns rights for a license valid for all time. A license is issued if UNLIM is set
     * as license/playback durations.
     */
    @VisibleForTesting
    static DrmStoredRights getEternalLicense() {
        DLog.logf("UNLIM license: valid for all time");
        return DrmStoredRights.newEternalLicense();
    }

    /**
     * Returns rights for a license that expires after the first use
     * @param licenseDurationSeconds duration of the license, used to compute its expiration
     * @param playbackDurationSeconds duration of playback rights, used to set the time allowed after first use
     */
    @VisibleForTesting
    static DrmStoredRights getExpiresAfterFirstUseLicense(final long licenseDurationSeconds,
                                                          final long playbackDurationSeconds) {
        // Integer division drops the remainder, so 5400 seconds gives 1 hour.
        final long timeAfterFirstUseForLicenseInHours = playbackDurationSeconds / 3600L;
        // The expiry is absolute: a 172800 second license read at time T expires at T + 172800.
        final long currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        DLog.logf("EXPIRATION_AFTER_FIRST_USE license: valid for %s hours", timeAfterFirstUseForLicenseInHours);

        //Adding the current time to the license duration gives the timestamp in the future when the rental window
        //expires
        return DrmStoredRights
                .newExpiresAfterFirstUseLicense(currentTimeSeconds + licenseDurationSeconds,
                                                        timeAfterFirstUseForLicenseInHours);

    }

    /**
     * Returns the rights for a license that is valid for a fixed time period.
     * @param licenseDurationSeconds duration of the license, used to compute its expiration date
     */
    @VisibleForTesting
    static DrmStoredRights getFixedPeriodLicense(final long licenseDurationSeconds) {
        final long currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // For example, 86400 seconds remaining gives an expiry one day after now.
        final long licenseExpirationTimeSeconds = currentTimeSeconds + licenseDurationSeconds;
        DLog.logf("UNTIL license: valid until %s", new Date(TimeUnit.SECONDS.toMillis(licenseExpirationTimeSeconds)));
        return DrmStoredRights.newFixedPeriodLicense(licenseExpirationTimeSeconds);
    }

    /**
     * Takes a widevine license rights map and converts it into a {@link DrmStoredRightsOrError}
     * Consolidates the license and playback durations into the more general license rental duration and cache duration.
     * @param rightsMap rights map constructed from a valid Widevine license
     * @return {@link DrmStoredRightsOrError}
     */
    @Nonnull
    public static DrmStoredRightsOrError parse(@Nonnull final Map<String, Object> rightsMap) {
        Preconditions.checkNotNull(rightsMap, "rights map must be nonnull");

        DrmStoredRightsOrError rightsOrError = null;

        //The provided rights map does not contain the correct values
        if (!WidevineLicenseRightsValidator.validate(rightsMap)) {
            // Validation runs first, so the later get(...).toString() calls never meet a missing
            // key.
            rightsOrError = new DrmStoredRightsOrError(LicenseError.INVALID_RIGHTS_MAP, "Rights map is not valid");
        } else if (!checkPlaybackAllowed(rightsMap)) {
            rightsOrError = new DrmStoredRightsOrError(LicenseError.RIGHTS_PLAYBACK_NOT_ALLOWED, "License does not allow playback");
        } else {
            // The match ignores case, and any type other than Offline or Streaming ends in
            // INVALID_LICENSE_TYPE.
            final String licenseType = rightsMap.get("LicenseType").toString();

            if (licenseType.equalsIgnoreCase("Offline")
                    || licenseType.equalsIgnoreCase("Streaming")) {
                long playbackDurationRemainingInSeconds;
                long licenseDurationRemainingInSeconds;

                // A non-numeric duration returns LICENSE_PARSING_FAILED at once instead of falling
                // through.
                try {
                    //UNLIM license/playback durations return Long.MAX_VALUE
                    playbackDurationRemainingInSeconds =
                            Long.parseLong(rightsMap.get("PlaybackDurationRemaining").toString());
                    licenseDurationRemainingInSeconds =
                            Long.parseLong(rightsMap.get("LicenseDurationRemaining").toString());
                } catch (final NumberFormatException e) {
                    final String message = String.format(Locale.US, "Exception when parsing playback or license durations: %s", e);
                    DLog.errorf(message);
                    return new DrmStoredRightsOrError(LicenseError.LICENSE_PARSING_FAILED, message);

                }

                //If both of these return non-positive numbers then we know that we were given an invalid license
                //or the license has expired
                if (playbackDurationRemainingInSeconds <= 0 && licenseDurationRemainingInSeconds <= 0) {
                    // Both clocks are tested together first, so a license with both at zero
                    // reports LICENSE_RIGHTS_EXPIRED rather than a single-clock error.
                    final String message = String.format(Locale.US, "Expired license: Invalid or expired playback and license durations returned, "
                                                                    + "playbackDurationRemainingInSeconds: %d, licenseDurationRemainingInSeconds: %d",
                                                                    playbackDurationRemainingInSeconds,
                                                                    licenseDurationRemainingInSeconds);
                    DLog.errorf(message);
                    rightsOrError = new DrmStoredRightsOrError(LicenseError.LICENSE_RIGHTS_EXPIRED, message);
                } else if (playbackDurationRemainingInSeconds <= 0) {
                    final String message = String.format(Locale.US, "Expired license: Invalid or expired playback duration returned, "
                                                                    + "playbackDurationRemainingInSeconds: %d",
                                                                    playbackDurationRemainingInSeconds);
                    DLog.errorf(message);
                    rightsOrError = new DrmStoredRightsOrError(LicenseError.LICENSE_RIGHTS_PLAYBACK_CLOCK_EXPIRED, message);
                } else if (licenseDurationRemainingInSeconds <= 0) {
                    final String message = String.format(Locale.US, "Expired license: Invalid or expired license duration returned, "
                                                                    + "licenseDurationRemainingInSeconds: %d",
                                                                    licenseDurationRemainingInSeconds);
                    DLog.errorf(message);
                    rightsOrError = new DrmStoredRightsOrError(LicenseError.LICENSE_RIGHTS_LICENSE_CLOCK_EXPIRED, message);
                } else  {
                    // A playback duration that is an exact multiple of the configured factor is
                    // treated as expiring on first use. With a factor of 86400, 172800 gives true
                    // and 172799 gives false. A factor of 0 throws ArithmeticException.
                    final boolean expiresOnUse = (playbackDurationRemainingInSeconds % LicensingConfig.getInstance()
                            .getWidevineNonStartedRentalFactorInSeconds() == 0);

                    //Extract duration for session duration and playback time
                    final long widevineCacheDurationSeconds = licenseDurationRemainingInSeconds;
                    // For example, a license duration of 172800 with a playback duration of 86400
                    // gives 86400.
                    final long widevineLicenseDurationSeconds;

                    if (playbackDurationRemainingInSeconds != Long.MAX_VALUE) {
                        //The license duration used is the smaller of the playback and license durations.
                        widevineLicenseDurationSeconds = Math.min(licenseDurationRemainingInSeconds, playbackDurationRemainingInSeconds);
                    } else {
                        //With an UNLIM playback duration only the license duration is considered.
                        widevineLicenseDurationSeconds = licenseDurationRemainingInSeconds;
                    }

                    DrmStoredRights drmStoredRights;

                    //UNLIM license
                    if (playbackDurationRemainingInSeconds == Long.MAX_VALUE
                            && licenseDurationRemainingInSeconds == Long.MAX_VALUE) {
                        // Only both durations at Long.MAX_VALUE make an eternal license. A single
                        // unlimited clock falls through to the rental or fixed-period branch.
                        drmStoredRights = getEternalLicense();
                    }
                    //Rental
                    else if (expiresOnUse) {
                        //Cached rental use-case
                        drmStoredRights = getExpiresAfterFirstUseLicense(
                                widevineCacheDurationSeconds,
                                widevineLicenseDurationSeconds
                        );
                    } else {
                        // Not a rental, so it expires after the shorter of the two durations,
                        // counted from now.
                        drmStoredRights = getFixedPeriodLicense(widevineLicenseDurationSeconds);
                    }

                    rightsOrError = new DrmStoredRightsOrError(drmStoredRights);
                } //End of valid playback, license(cache) durations check
            } //End of Offline || Streaming
            else {
                final String message = String.format(Locale.US, "Invalid Widevine license type %s", licenseType);
                DLog.errorf(message);
                rightsOrError = new DrmStoredRightsOrError(LicenseError.INVALID_LICENSE_TYPE, message);
            }
        }

        // Never null, because every branch assigns a value.
        return rightsOrError;

    }
}
