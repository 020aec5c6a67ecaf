package com.amazon.avod.drm.widevine;

import com.amazon.avod.util.DLog;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Responsible for performing validation on a Widevine rights map.
 * For rights to be valid they must contain the following keys:
 * PlayAllowed, PersistAllowed, RenewAllowed, LicenseType,
 * PlaybackDurationRemaining, LicenseDurationRemaining
 * and possibly RenewalServerUrl.
 */
public class WidevineLicenseRightsValidator {

    /**
     * Validates that the given rights map contains the correct key/value pairs.
     * @see #validateExpectedKeys(Map) for more info about specific keys.
     * @param rightsMap Map to validate
     * @return true if provided rights map contains all the correct key values, false otherwise.
     */
    public static boolean validate(@Nonnull final Map<String, Object> rightsMap) {
        return validateExpectedKeys(rightsMap);
    }

    /**
     * Checks the given {@code rightsMap} for the presence of all the expected key value pairs.
     * @param rightsMap Map to validate
     * @return true if provided rights map contains all the correct key values, false otherwise.
     */
    private static boolean validateExpectedKeys(@Nonnull final Map<String, Object> rightsMap) {
        // Starts false so that only the final else branch can report success.
        boolean keysValid = false;

        // Checks stop at the first missing key, so each call logs at most one missing key.
        if (rightsMap.size() == 0) {
            DLog.errorf("Widevine rights map was empty");
        } else if (rightsMap.get("PlayAllowed") == null) {
            DLog.errorf("Widevine rights map did not contain the %s key",
                               "PlayAllowed");
        } else if (rightsMap.get("PersistAllowed") == null) {
            DLog.errorf("Widevine rights map did not contain the %s key",
                               "PersistAllowed");
        } else if (rightsMap.get("RenewAllowed") == null) {
            DLog.errorf("Widevine rights map did not contain the %s key",
                               "RenewAllowed");
        } else if (rightsMap.get("LicenseType") == null) {
            DLog.errorf("Widevine rights map did not contain the %s key",
                               "LicenseType");
        } else if (rightsMap.get("PlaybackDurationRemaining") == null) {
            DLog.errorf("Widevine rights map did not contain the %s key",
                               "PlaybackDurationRemaining");
        } else if (rightsMap.get("LicenseDurationRemaining") == null) {
            DLog.errorf("Widevine rights map did not contain the %s key",
                               "LicenseDurationRemaining");
        } else {
            // RenewalServerUrl is optional, so the result stays true whether or not it is present.
            keysValid = true;
            // The renewal server URL is optional, so its absence is only a warning
            if (rightsMap.get("RenewalServerUrl") == null) {
                DLog.warnf("Widevine rights map did not contain the %s key",
                                  "RenewalServerUrl");
            }
        }

        return keysValid;
    }
}
