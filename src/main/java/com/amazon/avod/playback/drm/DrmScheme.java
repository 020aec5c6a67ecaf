package com.amazon.avod.playback.drm;

import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An enum for the Drm brand being used in a playback session
 */
public enum DrmScheme {
    PLAYREADY,
    WIDEVINE,
    /*
     * NONE indicates the absence of Drm
     */
    NONE;

    /**
     * Returns the corresponding Drm scheme from a drmCapabilities string.
     */
    @Nullable
    public static DrmScheme fromSchemeString(@Nullable final String schemeString) {
        // Stays null for null or unmatched input, so callers must handle null. Input is trimmed
        // and case is ignored, so " widevine " gives WIDEVINE.
        DrmScheme foundDrmScheme = null;
        if (null == schemeString) {
            DLog.warnf("Input scheme string was null, returning null!");
        }
        else if (schemeString.trim().equalsIgnoreCase(PLAYREADY.toString())) {
            foundDrmScheme = PLAYREADY;
        }
        else if (schemeString.trim().equalsIgnoreCase(WIDEVINE.toString())) {
            foundDrmScheme = WIDEVINE;
        }
        else if (schemeString.trim().equalsIgnoreCase(NONE.toString())) {
            foundDrmScheme = NONE;
        }
        else {
            DLog.warnf("No matching Drm scheme found for: %s", schemeString);
        }
        return foundDrmScheme;
    }

    /**
     * Converts the Drm scheme to a string object in the form defined by the drmCapabilities string
     * (ex. "PLAYREADY").
     */
    @Override
    @Nonnull
    public String toString() {
        // Parsing compares against this value, so changing it changes which strings
        // fromSchemeString accepts.
        return name();
    }
}
