/*
 * Maps PlayReady license category codes, given as hexadecimal text, to constants that carry the
 * code, a flag for whether the type normally arises, and a readable description. fromNumericString
 * looks up a constant in a table by the parsed code and falls back to INDEX_OUT_OF_RANGE for codes
 * outside 0 to 12. toString returns the description, so formatting a constant with %s prints that
 * text.
 */
package com.amazon.avod.drm.playready;

/**
 * enum a list of PlayReady License types.
 */
public enum PlayReadyLicenseType {
    NORIGHT(0, true, "Playback not permitted"),
            UNLIM(1, true, "Playback unlimited"),
            COUNT(2, false, "Playback valid <n> times"),
            FROM(3, true, "Playback valid from <date>"),
            UNTIL(4, true, "Playback valid until <date>"),
            FROM_UNTIL(5, true, "Playback valid from <date> until <date>"),
            COUNT_FROM(6, false, "Playback valid <n> times from <date>"),
            COUNT_UNTIL(7, false, "Playback valid <n> times until <date>"),
            COUNT_FROM_UNTIL(8, false, "Playback valid <n> times from <date> until <date>"),
            EXPIRATION_AFTER_FIRSTUSE(9, true, "Playback valid for <n> hours from first use"),
            FORCE_SYNC(10, false, "Internal error: unexpected code FORCE_SYNC"),
            NOT_FOUND(11, false, "Internal error: unexpected code NOT_FOUND"),
            ENTRY_MARKED_FOR_DELETION(12, false, "Internal error: unexpected code ENTRY_MARKED_FOR_DELETION"),
            // this entry is provided for out-of-bounds indexing errors
            INDEX_OUT_OF_RANGE(13, false, "Internal error: license type out of valid range");

    /**
     * Each array position must equal that constant's category code, because fromNumericString
     * indexes the array directly; INDEX_OUT_OF_RANGE is left out, so the array length equals its
     * code, 13.
     */
    private static final PlayReadyLicenseType[] TYPES_BY_INDEX = {
        PlayReadyLicenseType.NORIGHT,
        PlayReadyLicenseType.UNLIM,
        PlayReadyLicenseType.COUNT,
        PlayReadyLicenseType.FROM,
        PlayReadyLicenseType.UNTIL,
        PlayReadyLicenseType.FROM_UNTIL,
        PlayReadyLicenseType.COUNT_FROM,
        PlayReadyLicenseType.COUNT_UNTIL,
        PlayReadyLicenseType.COUNT_FROM_UNTIL,
        PlayReadyLicenseType.EXPIRATION_AFTER_FIRSTUSE,
        PlayReadyLicenseType.FORCE_SYNC,
        PlayReadyLicenseType.NOT_FOUND,
        PlayReadyLicenseType.ENTRY_MARKED_FOR_DELETION,
    };
    private final int mCategory;
    /**
     * Returned by isExpected; true only for NORIGHT, UNLIM, FROM, UNTIL, FROM_UNTIL and
     * EXPIRATION_AFTER_FIRSTUSE.
     */
    private final boolean mExpected;
    private final String mDisplayName;

    PlayReadyLicenseType(final int category, final boolean expected, final String displayName) {
        mCategory = category;
        mExpected = expected;
        mDisplayName = displayName;
    }

    /**
     * @param playReadyLicenseTypeStr numeric playready license type
     */
    public static PlayReadyLicenseType fromNumericString(final String playReadyLicenseTypeStr) {
        // Radix 16: "a" gives 10 (FORCE_SYNC) and "10" gives 16; text that is not hexadecimal
        // throws NumberFormatException to the caller.
        final int categoryCode = Integer.parseInt(playReadyLicenseTypeStr, 16);
        // Code 16 fails the upper bound of 13 and yields INDEX_OUT_OF_RANGE, as does any negative
        // code such as "-1".
        return (categoryCode >= 0) && (categoryCode < INDEX_OUT_OF_RANGE.getCategoryCode()) ? TYPES_BY_INDEX[categoryCode] : INDEX_OUT_OF_RANGE;
    }

    /*
     * returns the category code on which this enum type is based
     */
    public int getCategoryCode() {
        return mCategory;
    }

    /*
     * returns true if this PlayReadyLicenseType is normally expected to arise
     */
    public boolean isExpected() {
        return mExpected;
    }

    @Override
    public String toString() {
        return mDisplayName;
    }
}
