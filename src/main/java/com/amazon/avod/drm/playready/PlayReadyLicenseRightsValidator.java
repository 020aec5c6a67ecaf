package com.amazon.avod.drm.playready;

import com.amazon.avod.util.DLog;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Responsible for performing validation on a PlayReady rights map.
 * For rights to be valid they must contain the following keys:
 * NumDates, NumCounts and Category.
 */
public class PlayReadyLicenseRightsValidator {
    private static final String[] REQUIRED_KEYS = { "NumDates", "NumCounts", "Category" };

    /**
     * Validates that the given rights map contains the keys that its parsing reads.
     * @param rightsMap Map to validate
     * @return true if provided rights map contains all the required keys, false otherwise.
     */
    public static boolean validate(@Nonnull final Map<String, Object> rightsMap) {
        if (rightsMap.isEmpty()) {
            DLog.errorf("PlayReady rights map was empty");
            return false;
        }
        // Checks stop at the first missing key, so each call logs at most one missing key.
        for (final String key : REQUIRED_KEYS) {
            if (rightsMap.get(key) == null) {
                DLog.errorf("PlayReady rights map did not contain the %s key", key);
                return false;
            }
        }
        return true;
    }
}
