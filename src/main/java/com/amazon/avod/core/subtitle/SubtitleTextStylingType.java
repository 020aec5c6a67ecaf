package com.amazon.avod.core.subtitle;

/**
 * This is the list of values for the xsl:text-styling attribute.
 */
public enum SubtitleTextStylingType {
    NONE("none"),
    CONTAINER("container"),
    BASE("base"),
    /**
     * The attribute is camel-case, but matching ignores case, so "basecontainer" also maps here.
     */
    BASE_CONTAINER("baseContainer"),
    TEXT("text"),
    TEXT_CONTAINER("textContainer"),
    DELIMITER("delimiter"),
    /**
     * This constant is reached only through the fallbacks, because its null attribute can never
     * match.
     */
    UNRECOGNIZED(null);

    private final String mAttribute;

    /**
     * Constructor to store the attr-names associated with the parsed values.
     * @param attribute The XML attr-name associated with this value
     */
    SubtitleTextStylingType(final String attribute) {
        mAttribute = attribute;
    }

    /**
     * Given a string, returns the matched enum value.
     * @param value String to be matched
     * @return A SubtitleTextStylingType
     */
    public static SubtitleTextStylingType findMatch(final String value) {
        // Null, empty and unknown strings all return UNRECOGNIZED rather than null.
        if (value != null) {
            for (final SubtitleTextStylingType type : values()) {
                if (value.equalsIgnoreCase(type.mAttribute)) {
                    return type;
                }
            }

            return UNRECOGNIZED;
        }
        return UNRECOGNIZED;
    }
}
