package com.amazon.avod.core.subtitle;

/**
 * This is the list of values for the tts:displayAlign attribute, including the default.
 */
public enum SubtitleDisplayAlignment {
    /**
     * Matching is case-insensitive, so "Before" and "BEFORE" both map to BEFORE.
     */
    BEFORE("before"),
    AFTER("after"),
    CENTER("center"),
    JUSTIFY("justify"),
    /**
     * The null attribute never equals any input, so UNRECOGNIZED is returned only as the fallback
     * for null or unknown input.
     */
    UNRECOGNIZED(null);

    private final String mAttribute;

    /**
     * Constructor to store the attr-names associated with the parsed values.
     * @param attribute The XML attr-name associated with this value
     */
    SubtitleDisplayAlignment(final String attribute) {
        mAttribute = attribute;
    }

    /**
     * Given a string, returns the matched enum value.
     * @param value String to be matched
     * @return A SubtitleDisplayAlignment
     */
    public static SubtitleDisplayAlignment findMatch(final String value) {
        // Null, empty and unknown strings all yield UNRECOGNIZED; this never returns null.
        if (value != null) {
            for (final SubtitleDisplayAlignment type : values()) {
                if (value.equalsIgnoreCase(type.mAttribute)) {
                    return type;
                }
            }

            return UNRECOGNIZED;
        }
        return UNRECOGNIZED;
    }
}
