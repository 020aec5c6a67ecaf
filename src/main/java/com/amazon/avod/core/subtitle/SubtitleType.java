package com.amazon.avod.core.subtitle;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Enum of all Subtitle types along with a default fallback rule in case of unknown type
 * encountered.
 */
public enum SubtitleType {
    AUDIO,
    CAPTION,
    SDH,
    SUBTITLE;
    
    /**
     * Finds in-enum matching name otherwise return default type.
     * 
     * @param type
     *            of Subtitle type being processed.
     * @return subtitle type or Subtitle in case of unknown type
     */
    @Nonnull
    public static SubtitleType lookup(@Nonnull final String type) {
        // A null type throws NullPointerException; only non-null unknown strings fall back to
        // SUBTITLE.
        Preconditions.checkNotNull(type, "type");

        final SubtitleType fallbackDefault = SubtitleType.SUBTITLE;

        try {
            // Locale.US keeps upper-casing independent of the device locale, so "sdh" maps to SDH
            // everywhere. Unknown or empty input makes valueOf throw, which is caught below.
            return SubtitleType.valueOf(type.toUpperCase(Locale.US));
        } catch (final IllegalArgumentException ex) {
            // default to Subtitle if unknown
            return fallbackDefault;
        }
    }
}
