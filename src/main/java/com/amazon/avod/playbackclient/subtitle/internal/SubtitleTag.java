/*
 * Maps an element tag name to a constant: findMatch compares the name case-insensitively with each
 * constant's tag and returns UNRECOGNIZED when none matches or the name is null.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

enum SubtitleTag {
    BODY("body"),
    BR("br"),
    DIV("div"),
    HEAD("head"),
    INITIAL("initial"),
    METADATA("metadata"),
    P("p"),
    SPAN("span"),
    TT("tt"),
    STYLE("style"),
    STYLING("styling"),
    LAYOUT("layout"),
    REGION("region"),
    INFORMATION("information"),
    /**
     * Its null tag never matches, since equalsIgnoreCase returns false for a null argument.
     */
    UNRECOGNIZED(null);

    private String mTag;

    SubtitleTag(final String tag) {
        mTag = tag;
    }

    public static SubtitleTag findMatch(final String value) {
        if (value != null) {
            for (SubtitleTag st : SubtitleTag.values()) {
                if (value.equalsIgnoreCase(st.mTag)) {
                    return st;
                }
            }
        }

        return UNRECOGNIZED;
    }
}
