package com.amazon.avod.core.subtitle;

/**
 * This is the list of values for the xsl:text-combine attribute.
 */
public enum SubtitleTextCombineType {
    NONE("none"),
    ALL("all"),
    /**
     * The null attribute never matches an input, so this constant marks null or unknown values.
     */
    UNRECOGNIZED(null);

    private final String mAttribute;

    /**
     * Constructor to store the attr-names associated with the parsed values.
     * @param attribute The XML attr-name associated with this value
     */
    SubtitleTextCombineType(final String attribute) {
        mAttribute = attribute;
    }

    /**
     * Given a string, returns the matched enum value.
     * @param value String to be matched
     * @return A SubtitleTextCombineType
     */
    public static SubtitleTextCombineType findMatch(final String value) {
        // Matching ignores case, so "ALL" maps to ALL. Null and unknown strings both return
        // UNRECOGNIZED.
        if (value != null) {
            for (final SubtitleTextCombineType type : values()) {
                if (value.equalsIgnoreCase(type.mAttribute)) {
                    return type;
                }
            }

            return UNRECOGNIZED;
        }
        return UNRECOGNIZED;
    }
}
