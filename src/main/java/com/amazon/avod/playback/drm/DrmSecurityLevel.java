/*
 * Maps DRM security level strings to enum constants and back. Each constant holds the exact string
 * that toString returns. fromSecurityLevelString trims its input and compares it, ignoring case,
 * against those strings, so toString output parses back to the same constant. Null input gives
 * UNKNOWN without a warning; unmatched input gives UNKNOWN with one.
 */
package com.amazon.avod.playback.drm;

import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An enum to encapsulate the different DRM security levels
 */
public enum DrmSecurityLevel {
    /**
     * The LEVEL_ constants use the short forms, so input " l2 " trims to "l2", matches "L2" and
     * yields LEVEL_2. Input "LEVEL_2" matches nothing and yields UNKNOWN.
     */
    LEVEL_1("L1"),
    LEVEL_2("L2"),
    LEVEL_3("L3"),
    NOT_PROVISIONED("NOT_PROVISIONED"),
    SL_150("SL_150"),
    SL_2000("SL_2000"),
    SL_3000("SL_3000"),
    UNKNOWN("UNKNOWN");

    private final String mSecurityLevelString;

    private DrmSecurityLevel(final String securityLevelString) {
        mSecurityLevelString = securityLevelString;
    }

    /**
     * Returns the security level matching the given string, or UNKNOWN if none matches.
     */
    @Nonnull
    public static DrmSecurityLevel fromSecurityLevelString(@Nullable final String securityLevelString) {
        final DrmSecurityLevel foundSecurityLevel;
        // Null yields UNKNOWN without logging, unlike unmatched text.
        if (null == securityLevelString) {
            foundSecurityLevel = UNKNOWN;
        } else {
            // Trimmed once and reused for every comparison; the warning below logs the untrimmed
            // input.
            final String sanitizedString = securityLevelString.trim();
            if (sanitizedString.equalsIgnoreCase(LEVEL_1.toString())) {
                foundSecurityLevel = LEVEL_1;
            } else if (sanitizedString.equalsIgnoreCase(LEVEL_2.toString())) {
                foundSecurityLevel = LEVEL_2;
            } else if (sanitizedString.equalsIgnoreCase(LEVEL_3.toString())) {
                foundSecurityLevel = LEVEL_3;
            } else if (sanitizedString.equalsIgnoreCase(NOT_PROVISIONED.toString())) {
                foundSecurityLevel = NOT_PROVISIONED;
            } else if (sanitizedString.equalsIgnoreCase(SL_150.toString())) {
                foundSecurityLevel = SL_150;
            } else if (sanitizedString.equalsIgnoreCase(SL_2000.toString())) {
                foundSecurityLevel = SL_2000;
            } else if (sanitizedString.equalsIgnoreCase(SL_3000.toString())) {
                foundSecurityLevel = SL_3000;
            } else {
                DLog.warnf("No matching Drm security level found for: %s", securityLevelString);
                foundSecurityLevel = UNKNOWN;
            }
        }
        return foundSecurityLevel;
    }

    /**
     * Converts the Drm security level to a string object in the form defined by the drmCapabilities
     * string (ex. "L1").
     */
    @Override
    @Nonnull
    public String toString() {
        // Returns the constructor string rather than name(), so LEVEL_1 prints as "L1" while
        // SL_150 prints as its own name.
        return mSecurityLevelString;
    }
}
