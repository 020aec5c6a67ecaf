package com.amazon.avod.identity;

import javax.annotation.Nullable;

/**
 * Enumeration of reasons why VideoRegion attribute could not be retrieved
 */
public enum VideoRegionError {
    NOT_RETRIEVED,
    NOT_RETRIEVED_SE,
    NOT_RETRIEVED_UHE,
    NOT_RETRIEVED_MATE,
    NOT_RETRIEVED_STE,

    //Device may not have been cached
    NOT_CACHED_AND_OFFLINE,
    MISSING_VCR,
    MISSING_AV_MARKETPLACE,
    MISSING_VCR_AND_AV_MARKETPLACE;

    /**
     * @param videoRegionErrorString
     *            A String which may hold the name value of a VideoRegionError
     * @return The corresponding VideoRegionError if the String represents a valid name value of any of the values else null
     */
    @Nullable
    public static VideoRegionError fromString(@Nullable final String videoRegionErrorString) {
        // This is an exact, case-sensitive name match. A null or unknown string returns null
        // instead of throwing, unlike valueOf.
        for (final VideoRegionError videoRegionError : values()) {
            if (videoRegionError.name().equals(videoRegionErrorString)) {
                return videoRegionError;
            }
        }

        return null;
    }
}
