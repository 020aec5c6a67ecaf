/*
 * Maps Timed Text attribute names to enum constants and holds a nested class of default layout
 * values for captions. findMatch resolves a parsed name by comparing it case-insensitively against
 * each constant's stored name in declaration order. Null or unknown names resolve to UNRECOGNIZED.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import android.view.Gravity;

import com.amazon.avod.playbackclient.subtitle.internal.attributes.Dimension;

/**
 * Timed Text XML attribute names.
 */
public enum SubtitleAttribute {
    /*
     * Universal attributes
     */
    ID("id"),
    LANGUAGE("lang"),
    SPACE("space"),
    
    BEGIN("begin"),
    DUR("dur"),
    END("end"),
    REGION("region"),
    STYLE("style"),

    /*
     * Content styling
     */
    BACKGROUND_COLOR("backgroundColor"),
    COLOR("color"),
    DIRECTION("direction"),
    DISPLAY("display"),
    FONT_FAMILY("fontFamily"),
    FONT_SIZE("fontSize"),
    FONT_STYLE("fontStyle"),
    FONT_WEIGHT("fontWeight"),
    FONT_SHEAR("fontShear"),
    LINE_HEIGHT("lineHeight"),
    RUBY("ruby"),
    RUBY_POSITION("rubyPosition"),
    RB_FONT_SIZE("rbFontSize"),
    TEXT_ALIGN("textAlign"),
    TEXT_DECORATION("textDecoration"),
    TEXT_OUTLINE("textOutline"),
    TEXT_COMBINE("textCombine"),
    TEXT_EMPHASIS("textEmphasis"),
    UNICODE_BIDI("unicodeBidi"),
    VISIBILITY("visibility"),
    WRAP_OPTION("wrapOption"),
    
    /*
     * Region styling
     */
    DISPLAY_ALIGN("displayAlign"),
    EXTENT("extent"),
    OPACITY("opacity"),
    ORIGIN("origin"),
    OVERFLOW("overflow"),
    PADDING("padding"),
    POSITION("position"),
    SHOW_BACKGROUND("showBackground"),
    WRITING_MODE("writingMode"),
    Z_INDEX("zIndex"),
    
    /*
     * Fallback for attributes that match none of the above
     */
    UNRECOGNIZED(null);
    
    /**
     * The attribute name findMatch compares against; it is null for UNRECOGNIZED, which can
     * therefore never match by name because equalsIgnoreCase returns false for null.
     */
    String mAttribute;
    
    private SubtitleAttribute(final String attribute) {
        this.mAttribute = attribute;
    }
    
    /**
     * Default alignment and region values for the captions.
     */
    public static class Defaults {
        /**
         * Bitwise OR of a vertical and a horizontal Gravity flag; the two defaults below are those
         * same halves taken separately.
         */
        public static final int GRAVITY = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        public static final int TEXT_ALIGN_GRAVITY = Gravity.CENTER_HORIZONTAL;
        public static final int DISPLAY_ALIGN_GRAVITY = Gravity.TOP;
        /**
         * Parsed once, when the Defaults class is first initialized.
         */
        public static final Dimension ORIGIN = Dimension.from("10% 80%");
        public static final Dimension EXTENT = Dimension.from("80% 15%");
    }
    
    static SubtitleAttribute findMatch(final String attribute) {
        if (attribute != null) {
            for (SubtitleAttribute fromList : SubtitleAttribute.values()) {
                // Case-insensitive, so "FONTSIZE" and "fontsize" both resolve to FONT_SIZE.
                if (attribute.equalsIgnoreCase(fromList.mAttribute)) {
                    return fromList;
                }
            }
        }
        // Reached for null input and for any name that matches no constant, for example "foo".
        return SubtitleAttribute.UNRECOGNIZED;
    }
}
