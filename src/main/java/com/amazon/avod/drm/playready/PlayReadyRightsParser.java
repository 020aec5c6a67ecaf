package com.amazon.avod.drm.playready;

import com.amazon.avod.drm.DrmStoredRightsOrError;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.framework.error.LicenseError;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Parse a {@code DrmRights} key-value set into an {@code DrmStoredRights} object
 * that can be used to determine the times when content may be watched.
 */
public class PlayReadyRightsParser {
    /**
     * Null means no CurrTime was reported.
     */
    private static long getCurrentTimeInMillis(final Date currentSystemTime) {
        // Falls back to the device clock when the DRM system did not report a current time.
        return currentSystemTime == null ? new Date().getTime() : currentSystemTime.getTime();
    }

    /*
     * This is called when licenseType is FROM.
     * The playback is permitted from <startTime>.
     */
    @VisibleForTesting
    static DrmStoredRights handleLicenseTypeFrom(final Date startTime, final Date currentSystemTime) {
        DLog.logf("FROM license: valid from %s onward", startTime);
        final long currentTimeInMillis = getCurrentTimeInMillis(currentSystemTime);
        // A start time in the future is only logged. The license is still treated as eternal.
        if (startTime.getTime() > currentTimeInMillis) {
            DLog.errorf("Invalid FROM "
                    + "license: start time: %s is in the future, current time as returned "
                    + "by drm framework: %s, current system time: %s",
                startTime, currentSystemTime, new Date());
        }
        // The start time plays no part in the returned rights.
        return DrmStoredRights.newEternalLicense();
    }

    /*
     * This is called when licenseType is FROM_UNTIL.
     * The playback is permitted after <startTime> before <expirationTime>.
     */
    @VisibleForTesting
    static DrmStoredRights handleLicenseTypeFromUntil(final Date startTime, final Date endTime, final Date currentSystemTime) {
        DLog.logf("FROM_UNTIL license: valid from %s to %s, current time as returned from DRMSystem %s", startTime, endTime, currentSystemTime);
        // If current time is after begin time and is before expire time, then this splitRange is valid.
        // All DRM objects are based on Date objects which are epoch based.
        final long currentTimeInMillis = getCurrentTimeInMillis(currentSystemTime);
        if (startTime.getTime() > currentTimeInMillis) {
            DLog.errorf(
                    "Invalid FROM_UNTIL license: start time %s is in the future, current time as "
                            +
                            "returned by drm framework: %s, current system time: %s", startTime, currentSystemTime, new Date());
        }
        // We should not get this kind of license if it is outside the valid begin and expire time.
        final long expirationTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(endTime.getTime());
        // An expiry in the past is only warned about. The rights still carry that past expiry.
        if (endTime.getTime() < currentTimeInMillis) {
            DLog.warnf(
                    "Surprising FROM_UNTIL license: expiry date %s is in the past, current time "
                            +
                            "as returned by drm framework: %s, current system time: %s", endTime, currentSystemTime, new Date());
        }
        return DrmStoredRights.newFixedPeriodLicense(expirationTimeInSeconds);
    }

    /*
     * This is called when licenseType is UNLIM.
     * The content is valid for the user to playback for all time.
     */
    @VisibleForTesting
    static DrmStoredRights handleLicenseTypeUnlim() {
        DLog.logf("UNLIM license: valid for all time");
        // Make it eternal from the current time.
        return DrmStoredRights.newEternalLicense();
    }

    /*
     * This is called when licenseType is UNTIL.
     * The playback is permitted before <expirationTime>.
     */
    @VisibleForTesting
    static DrmStoredRights handleLicenseTypeUntil(final Date endTime, final Date currentSystemTime) {
        // If current time is before expire time, then this splitRange is valid.
        // All DRM objects are based on Date objects which are epoch based.
        DLog.logf("UNTIL license: valid until %s", endTime);
        final long currentTimeInMillis = getCurrentTimeInMillis(currentSystemTime);
        // The end time is truncated to whole seconds, so 1,500 ms gives 1 s.
        final long expirationTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(endTime.getTime());
        if (endTime.getTime() < currentTimeInMillis) {
            DLog.warnf(
                    "Surprising UNTIL license: expiry date %s is in the past, current time as "
                            +
                            "returned by drm framework: %s, current system time: %s,"
                            +
                            "" +
                            "  creating a new fixedPeriodLicense with expiryTime as "
                            +
                            "0", endTime, currentSystemTime, new Date());
        }
        return DrmStoredRights.newFixedPeriodLicense(expirationTimeInSeconds);
    }

    /**
     * This is called when licenseType is EXPIRATION_AFTER_FIRSTUSE.
     * The playback is permitted after first play, until <startTime> before <expirationTime>.
     */
    @VisibleForTesting
    static DrmStoredRights handleLicenseTypeExpirationAfterFirstUse(final Date startTime, final Date endTime, final int expirationHours,
            final Date currentSystemTime) {
        /*
         * The expirationHours (rounded up to an even number) and the endDate
         * are used to determine the validityPeriod.
         */
        String message = String.format("EXPIRATION_AFTER_FIRSTUSE license: valid for %s hours", expirationHours);
        if (startTime != null) {
            message += String.format(" from %s", startTime.toString());
        }
        if (endTime != null) {
            message += String.format(" until %s", endTime.toString());
        }
        message += String.format("current time as returned by drm framework: %s, current system time: %s", currentSystemTime, new Date());
        DLog.logf(message);

        final long currentTimeInMillis = getCurrentTimeInMillis(currentSystemTime);
        // startTime is null unless two dates were present, so the future-start check applies only
        // then.
        if (startTime != null && startTime.getTime() > currentTimeInMillis) {
            DLog.errorf(
                    "Invalid EXPIRATION_AFTER_FIRSTUSE license: start time %s is in the future, current time as "
                            +
                            "returned by drm framework: %s, current system time: %s", startTime, currentSystemTime, new Date());
        }
        // -1 stands for no end date and is passed on when endTime is null.
        long expirationTimeInSeconds = -1L;
        if (endTime != null) {
            expirationTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(endTime.getTime());
            if (endTime.getTime() < currentTimeInMillis) {
                DLog.warnf(
                        "EXPIRATION_AFTER_FIRSTUSE license has expired without being played: expiry time "
                                +
                                "was %s , current time "
                                +
                                "as returned by drm framework: %s, current system time: %s", endTime, currentSystemTime, new Date());
            }
        }

        // Odd hour counts are raised by one: 5 becomes 6, and 4 stays 4.
        return DrmStoredRights.newExpiresAfterFirstUseLicense(expirationTimeInSeconds,
                (expirationHours % 2 == 0) ? expirationHours : expirationHours + 1);
    }

    /**
     * Parse a PlayReady rights map for the first play-ability "time window".
     * Note: if the rights map contains an Error key with a non-error value,
     * this function removes the Error key from the stored rights map
     *
     * @param rightsMap a {@code DrmRights} key-value set
     * @return a {@code DrmStoredRightsOrError} holding the parsed rights or the error
     */
    @Nonnull
    public static DrmStoredRightsOrError parse(@Nonnull final Map<String, Object> rightsMap) {
        // A null map throws NullPointerException here instead of returning an error result.
        Preconditions.checkNotNull(rightsMap, "rights map must be nonnull");
        if (rightsMap.containsKey("Error")) {
            final String errorValue = rightsMap.get("Error").toString();
            final LicenseError licenseError = LicenseError.fromErrorString(errorValue);
            // Any real error returns at once, before validation and date parsing.
            if (licenseError != LicenseError.NO_ERROR) {
                DLog.devf("The rights map contains an Error key with value \"%s\"", errorValue);
                final String message;
                if (licenseError == LicenseError.UNKNOWN_PLAYREADY_ERROR) {
                    message = String.format("Unrecognized error \"%s\" from PlayReady's getConstraints()", errorValue);
                    DLog.errorf(message);
                } else if (licenseError == LicenseError.DRM_E_LICENSENOTFOUND) {
                    message = "No license currently available for this content";
                    DLog.logf(message);
                } else {
                    message = String.format("License error parsing rights: %s", licenseError);
                    DLog.warnf(message);
                }
                return new DrmStoredRightsOrError(licenseError, message);
            } else {
                // Not what's expected, but should still be recoverable.
                DLog.devf("The rights map incorrectly contains an Error key with a non-error value; ignoring");
                // This modifies the caller's map, so the map must support remove. The rest of
                // parsing continues as if the key were absent.
                rightsMap.remove("Error");
            }
        }

        // This runs only after the Error handling, so maps carrying a real error are never
        // validated.
        if (!PlayReadyLicenseRightsValidator.validate(rightsMap)) {
            return new DrmStoredRightsOrError(LicenseError.INVALID_RIGHTS_MAP, "Rights map is not valid");
        }

        // The element with NumDates contains a count of the remaining dates (which are labeled datetimeN, where N is their numerical index)
        // Example value: 2
        final String numDateStr = rightsMap.get("NumDates").toString();
        final int numDates;
        final Date[] dates;
        try {
            // The count is hexadecimal, so "a" means ten dates, datetime1 through datetime10.
            numDates = Integer.parseInt(numDateStr, 16);
            dates = new Date[numDates];
            for (int i = 0; i < numDates; ++i) {
                // Example value: "datetime1"
                final String datetimeEntryName = "datetime" + Integer.toString(i + 1);
                final Object dateObj = rightsMap.get(datetimeEntryName);
                if (dateObj == null || dateObj.toString() == null) {
                    final String message =
                            String.format("Did not find expected key \"%s\" in getConstraints() response", datetimeEntryName);
                    DLog.errorf(message);
                    return new DrmStoredRightsOrError(LicenseError.LICENSE_PARSING_FAILED, message);
                }
                dates[i] = PlayReadyDate.javaDateFromPlayReadyDate(dateObj.toString());
            }
        } catch (final NumberFormatException e) {
            final String message = String.format("Invalid number of dates entry in the license: %s", numDateStr);
            DLog.errorf(message);
            return new DrmStoredRightsOrError(LicenseError.LICENSE_PARSING_FAILED, message);
        }

        // Meta data for the key(s) found
        // Example value: 1
        final String numberOfKeysStr = rightsMap.get("NumCounts").toString();
        final int numCounts;
        final int[] counts;
        try {
            // NumCounts and each CountN are hexadecimal. A CountN of "18" gives 24. A malformed
            // CountN is reported with the NumCounts message, because the same catch handles it.
            numCounts = Integer.parseInt(numberOfKeysStr, 16);
            counts = new int[numCounts];
            for (int i = 0; i < numCounts; ++i) {
                // Example value: "Count1"
                final String countEntryName = "Count" + Integer.toString(i + 1);
                final Object countObj = rightsMap.get(countEntryName);
                if (countObj == null) {
                    final String message = String.format("The license doesn't contain key count entry: %s", countEntryName);
                    DLog.errorf(message);
                    // A missing CountN yields INVALID_KEY_COUNT, while a missing datetimeN yields
                    // LICENSE_PARSING_FAILED.
                    return new DrmStoredRightsOrError(LicenseError.INVALID_KEY_COUNT, message);
                }
                counts[i] = Integer.parseInt(countObj.toString(), 16);
            }
        } catch (final NumberFormatException e) {
            final String message = String.format("Invalid number of keys in the license: %s", numberOfKeysStr);
            DLog.errorf(message);
            return new DrmStoredRightsOrError(LicenseError.INVALID_KEY_COUNT, message);
        }

        // The current time as reported by the DRM system
        // Example value: 0x25feefa5
        final Date currentSystemTimeDate;
        final Object currentSystemTime = rightsMap.get("CurrTime");
        if (currentSystemTime != null) {
            // When CurrTime is missing, the handlers fall back to the device clock.
            currentSystemTimeDate = PlayReadyDate.javaDateFromAndroidTimeStamp(currentSystemTime.toString());

            // Shift the first date by the offset between the DRM system's time and the device clock.
            if (dates.length > 0 && dates[0] != null) {
                // Only dates[0] is moved, by the DRM time minus the device time. If the DRM clock
                // runs 60 s ahead, dates[0] moves 60 s earlier. For FROM_UNTIL the end date stays
                // unshifted. For UNTIL, and for EXPIRATION_AFTER_FIRSTUSE with one date, dates[0]
                // is the expiry.
                dates[0] = new Date(dates[0].getTime() - (currentSystemTimeDate.getTime() - System.currentTimeMillis()));
            }
        } else {
            currentSystemTimeDate = null;
            DLog.warnf("Did not find expected key \"%s\" in getConstraints() response", "CurrTime");
        }

        // Example value: 0x3
        final String licenseTypeStr = rightsMap.get("Category").toString();
        final PlayReadyLicenseType licenseType;
        try {
            // Codes outside 0..12 come back as INDEX_OUT_OF_RANGE and reach the final else. Only
            // non-hex text lands in the catch.
            licenseType = PlayReadyLicenseType.fromNumericString(licenseTypeStr);
        } catch (final NumberFormatException e) {
            final String message = String.format("Invalid license type string: %s", licenseTypeStr);
            DLog.errorf(message);
            return new DrmStoredRightsOrError(LicenseError.INVALID_LICENSE_TYPE, message);
        }

        // based on the license type, use different parsing logic.
        DrmStoredRights result;
        // NORIGHT is reported as an error result rather than as rights.
        if (licenseType == PlayReadyLicenseType.NORIGHT) {
            final String noLicenseMsg = "No license currently available for this content";
            DLog.logf(noLicenseMsg);
            return new DrmStoredRightsOrError(LicenseError.NO_LICENSE_AVAILABLE, noLicenseMsg);
        } else if (licenseType == PlayReadyLicenseType.UNLIM) {
            // checkState throws IllegalStateException to the caller. A date or count mismatch is
            // not turned into a DrmStoredRightsOrError.
            Preconditions.checkState(numDates == 0, "Invalid numDates value %s; must be 0 for UNLIM licenses", numDates);
            Preconditions.checkState(numCounts == 0, "Invalid numCounts value %s; must be 0 for UNLIM licenses", numCounts);
            result = handleLicenseTypeUnlim();
        } else if (licenseType == PlayReadyLicenseType.FROM) {
            Preconditions.checkState(numDates == 1, "Invalid numDates value %s; must be 1 for FROM licenses", numDates);
            Preconditions.checkState(numCounts == 0, "Invalid numCounts value %s; must be 0 for FROM licenses", numCounts);
            result = handleLicenseTypeFrom(dates[0], currentSystemTimeDate);
        } else if (licenseType == PlayReadyLicenseType.UNTIL) {
            Preconditions.checkState(numDates == 1, "Invalid numDates value %s; must be 1 for UNTIL licenses", numDates);
            Preconditions.checkState(numCounts == 0, "Invalid numCounts value %s; must be 0 for UNTIL licenses", numCounts);
            result = handleLicenseTypeUntil(dates[0], currentSystemTimeDate);
        } else if (licenseType == PlayReadyLicenseType.FROM_UNTIL) {
            Preconditions.checkState(numDates == 2, "Invalid numDates value %s; must be 2 for FROM_UNTIL licenses", numDates);
            Preconditions.checkState(numCounts == 0, "Invalid numCounts value %s; must be 0 for FROM_UNTIL licenses", numCounts);
            result = handleLicenseTypeFromUntil(dates[0], dates[1], currentSystemTimeDate);
        } else if (licenseType == PlayReadyLicenseType.EXPIRATION_AFTER_FIRSTUSE) {
            Preconditions.checkState(numDates <= 2, "Invalid numDates value %s; must be <= 2 for EXPIRATION_AFTER_FIRSTUSE licenses", numDates);
            Preconditions.checkState(numCounts == 1, "Invalid numCounts value %s; must be 1 for EXPIRATION_AFTER_FIRSTUSE licenses",
                    numCounts);
            Date startTime = null;
            Date expirationTime = null;
            // Two dates mean start and expiry, one date means expiry only, and zero dates leave
            // both null.
            if (numDates == 2) {
                startTime = dates[0];
                expirationTime = dates[1];
            } else if (numDates == 1) {
                expirationTime = dates[0];
            }
            // counts[0] is passed as the hour count.
            result = handleLicenseTypeExpirationAfterFirstUse(startTime, expirationTime, counts[0], currentSystemTimeDate);
        } else {
            // This happens the current type is one of below:
            // COUNT, COUNT_FROM, COUNT_UNTIL, COUNT_FROM_UNTIL,
            // FORCE_SYNC, NOT_FOUND, ENTRY_MARKED_FOR_DELETION, INDEX_OUT_OF_RANGE
            final String message = String.format("Unexpected license type: %s", licenseType);
            DLog.errorf(message);
            return new DrmStoredRightsOrError(LicenseError.INVALID_LICENSE_TYPE, message);
        }
        return new DrmStoredRightsOrError(result);
    }
}
