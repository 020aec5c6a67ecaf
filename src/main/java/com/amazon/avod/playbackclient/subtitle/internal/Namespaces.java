package com.amazon.avod.playbackclient.subtitle.internal;

/**
 * This enum will be used to determine XML Namespace to TTML Attribute type matching. Namespaces
 * will also make it easier to keep namespaces apart by tracking the text that defines them.
 */
enum Namespaces {
    /**
     * Matching is on the whole URI string, ignoring case only. Any other difference in the text,
     * such as a trailing slash, gives UNRECOGNIZED.
     */
    DEFAULT_NS("http://www.w3.org/ns/ttml"),
    XML_NS("http://www.w3.org/XML/1998/namespace"),
    TT_NS("http://www.w3.org/2006/10/ttaf1"),
    TTP_NS("http://www.w3.org/ns/ttml#parameter"),
    TTS_NS("http://www.w3.org/ns/ttml#styling"),
    TTS_NS_2("http://www.w3.org/2006/10/ttaf1#style"),
    TTSX_NS("http://www.w3.org/2006/10/ttaf1#style-extension"),
    TTM_NS("http://www.w3.org/ns/ttml#metadata"),
    TTMX_NS("http://www.w3.org/2006/10/ttaf1#metadata-extension"),
    SMPTE_NS("http://www.smpte-ra.org/schemas/2052-1/2010/smpte-tt"),
    /**
     * Null value so the loop in findMatch can never select this constant, since
     * equalsIgnoreCase(null) is false.
     */
    UNRECOGNIZED(null); // Null to specify no match

    final String mNamespace;

    private Namespaces(final String namespace) {
        mNamespace = namespace;
    }

    /**
     * This method will be used to determine if a string fits any of the enumerator's possible
     * values. To support non-case-specific inputs, we will ignore the case when trying to match
     * to the enum values.
     *
     * @return {@link #UNRECOGNIZED} or enumerator value if a match is found.
     */
    public static Namespaces findMatch(final String namespace) {
        // Null input gives UNRECOGNIZED. Otherwise the first constant in declaration order with an
        // exact case-insensitive match is returned.
        Namespaces ret = Namespaces.UNRECOGNIZED;
        if (namespace != null) {
            for (final Namespaces possibleNamespace : Namespaces.values()) {
                if (namespace.equalsIgnoreCase(possibleNamespace.mNamespace)) {
                    ret = possibleNamespace;
                    break;
                }
            }
        }
        return ret;

    }
}
