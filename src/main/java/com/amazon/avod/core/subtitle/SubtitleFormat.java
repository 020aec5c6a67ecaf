package com.amazon.avod.core.subtitle;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enum of all Subtitle formats along with a default fallback rule in case of unknown format
 * encountered.
 */
public enum SubtitleFormat {
    DFXP,
    TTMLv2,
    /**
     * The third constant shares the enum's name, so lookup("subtitleformat") matches it like any
     * other constant.
     */
    SubtitleFormat;
    
    /**
     * Finds in-enum matching name otherwise return default DFXP format.
     * 
     * @param format
     *            of Subtitle format being processed.
     * @return subtitle format or DFXP in case of unknown format
     */
    @Nonnull
    public static SubtitleFormat lookup(@Nonnull final String format) {
        // A null format throws NullPointerException instead of falling back to DFXP.
        Preconditions.checkNotNull(format, "format");
        
        final SubtitleFormat fallbackDefault = SubtitleFormat.DFXP;
        
        for (final SubtitleFormat subtitleFormat : SubtitleFormat.values()) {
            // Comparison is against the constant name, ignoring case, so "ttmlv2" maps to TTMLv2.
            // Any other string, including an empty one, yields DFXP.
            if (subtitleFormat.name().equalsIgnoreCase(format)) {
                return subtitleFormat;
            }
        }

        // if format cannot be matched with any enum item
        // return default fallback enum
        return fallbackDefault;
    }
}
