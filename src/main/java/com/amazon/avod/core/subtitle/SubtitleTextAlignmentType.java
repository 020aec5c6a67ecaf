package com.amazon.avod.core.subtitle;

/**
 * This is the list of values for the xsl:text-alignment attribute.
 */
public enum SubtitleTextAlignmentType {
    /**
     * Matching ignores case, so "Left" maps to LEFT.
     */
    LEFT("left"),
    RIGHT("right"),
    CENTER("center"),
    START("start"),
    END("end"),
    JUSTIFY("justify"),
    /**
     * The null attribute never matches, so this constant is only returned for null or unknown
     * input.
     */
    UNRECOGNIZED(null);

    private final String mAttribute;

    /**
     * Constructor to store the attr-names associated with the parsed values.
     * @param attribute The XML attr-name associated with this value
     */
    SubtitleTextAlignmentType(final String attribute) {
        mAttribute = attribute;
    }

    /**
     * Given a string, returns the matched enum value.
     * @param value String to be matched
     * @return A SubtitleTextAlignmentType
     */
    public static SubtitleTextAlignmentType findMatch(final String value) {
        // Null, empty and unknown strings all return UNRECOGNIZED; this never returns null.
        if (value != null) {
            for (final SubtitleTextAlignmentType type : values()) {
                if (value.equalsIgnoreCase(type.mAttribute)) {
                    return type;
                }
            }

            return UNRECOGNIZED;
        }
        return UNRECOGNIZED;
    }
}
