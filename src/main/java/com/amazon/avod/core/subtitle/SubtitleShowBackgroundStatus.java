package com.amazon.avod.core.subtitle;

/**
 * This is the list of values for the tts:showBackground attribute.
 */
public enum SubtitleShowBackgroundStatus {
    ALWAYS("always"),
    /**
     * The attribute is camel-case, but matching ignores case, so "whenactive" and "WHENACTIVE"
     * also map here.
     */
    WHEN_ACTIVE("whenActive"),
    /**
     * This constant is only the fallback for null or unknown input, because the null attribute
     * never matches.
     */
    UNRECOGNIZED(null);

    private final String mAttribute;

    /**
     * Constructor to store the attr-names associated with the parsed values.
     * @param attribute The XML attr-name associated with this value
     */
    SubtitleShowBackgroundStatus(final String attribute) {
        mAttribute = attribute;
    }

    /**
     * Given a string, returns the matched enum value.
     * @param value String to be matched
     * @return A SubtitleShowBackgroundStatus
     */
    public static SubtitleShowBackgroundStatus findMatch(final String value) {
        if (value != null) {
            for (final SubtitleShowBackgroundStatus type : values()) {
                if (value.equalsIgnoreCase(type.mAttribute)) {
                    return type;
                }
            }

            return UNRECOGNIZED;
        }
        return UNRECOGNIZED;
    }
}
