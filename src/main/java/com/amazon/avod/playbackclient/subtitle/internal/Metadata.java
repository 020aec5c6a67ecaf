package com.amazon.avod.playbackclient.subtitle.internal;

/**
 * This enum will be used to find our metadata element type matches from the input text naturally.
 * This helps us efficiently filter out anything other than metadata.
 */
enum Metadata {
    TITLE("title"),
    DESC("desc"),
    COPYRIGHT("copyright"),
    AGENT("agent"),
    NAME("name"),
    ACTOR("actor"),
    ROLE("role"),
    /**
     * Its null value never matches, because equalsIgnoreCase(null) is false. UNRECOGNIZED is only
     * ever returned as the default.
     */
    UNRECOGNIZED(null); // Null to specify no match

    final String mMetadata;

    private Metadata(final String namespace) {
        mMetadata = namespace;
    }

    /**
     * This method will be used to determine if a string fits any of the enumerator's possible
     * values. To support non-case-specific inputs, we will ignore the case when trying to match
     * to the enum values.
     *
     * @return {@link #UNRECOGNIZED} or enumerator value if a match is found.
     */
    public static Metadata findMatch(final String metadata) {
        // Null input gives UNRECOGNIZED. Otherwise the first constant in declaration order whose
        // name matches case-insensitively is returned.
        Metadata ret = Metadata.UNRECOGNIZED;
        if (metadata != null) {
            for (final Metadata possibleMetadata : Metadata.values()) {
                if (metadata.equalsIgnoreCase(possibleMetadata.mMetadata)) {
                    ret = possibleMetadata;
                    break;
                }
            }
        }
        return ret;
    }
}
