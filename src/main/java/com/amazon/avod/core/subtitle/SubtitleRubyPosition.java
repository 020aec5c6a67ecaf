package com.amazon.avod.core.subtitle;

public enum SubtitleRubyPosition {
    
    /**
     * After the rt token.
     */
    AFTER("after"),
    /**
     * Before the rt token.
     */
    BEFORE("before"),
    /**
     * Outside the rb token.
     */
    OUTSIDE("outside"),
    /**
     * A null attribute can never match an input string. This constant is reached only through the
     * fallback returns below.
     */
    UNRECOGNIZED(null);
    
    /**
     * Holds the case-normalized string used in xml files.
     */
    private final String mAttribute;
    
    /**
     * Constructor to store the attr-names associated with the parsed values.
     * @param attribute The XML attr-name associated with this value
     */
    SubtitleRubyPosition(final String attribute) {
        mAttribute = attribute;
    }
    
    /**
     * Given a string, returns the matched enum value.
     * @param value String to be matched
     * @return A SubtitleRubyPosition
     */
    public static SubtitleRubyPosition findMatch(final String value) {
        // Null and unknown values both map to UNRECOGNIZED, so callers can check for that constant
        // instead of null. "OUTSIDE" matches OUTSIDE because case is ignored.
        if (value != null) {
            for (final SubtitleRubyPosition type : values()) {
                if (value.equalsIgnoreCase(type.mAttribute)) {
                    return type;
                }
            }
            
            return UNRECOGNIZED;
        }
        return UNRECOGNIZED;
    }
}
