package com.amazon.avod.core.subtitle;

/**
 * This is the list of values for the tts:writingMode attribute, including the default.
 */
public enum SubtitleRegionWritingMode {
    /**
     * There is no unrecognized constant, so LRTB doubles as the default for null or unknown
     * values.
     */
    LRTB("lrtb"), RLTB("rltb"), TBRL("tbrl"), TBLR("tblr"), LR("lr"), RL("rl"), TB("tb");

    /** Holds the case-normalized string used in xml files. */
    private final String mAttribute;

    /**
     * Constructor to store the attr-names associated with the parsed values.
     * 
     * @param attribute
     *            the XML attr-name associated with this value
     */
    SubtitleRegionWritingMode(final String attribute) {
        mAttribute = attribute;
    }

    /**
     * Finds the case-insensitive match to the input argument from the values associated with the
     * SubtitleRegionWritingMode type.
     * 
     * @param value
     *            the input string
     * @return a SubtitleRegionWritingMode object, defaulting to LRTB if unknown
     */
    public static SubtitleRegionWritingMode findMatch(final String value) {
        // A caller cannot tell an explicit "lrtb" from a missing or misspelled value, because both
        // return LRTB. Matching ignores case, so "TBRL" maps to TBRL.
        if (value != null) {
            for (final SubtitleRegionWritingMode type : values()) {
                if (value.equalsIgnoreCase(type.mAttribute)) {
                    return type;
                }
            }

            return LRTB;
        }
        return LRTB;
    }
}
