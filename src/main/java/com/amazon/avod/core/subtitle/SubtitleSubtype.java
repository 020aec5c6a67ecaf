package com.amazon.avod.core.subtitle;

import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Enum of all Subtitle subtypes along with a default fallback rule in case of unknown format
 * encountered.
 */
public enum SubtitleSubtype {
    COMMENTARY,
    DESCRIPTIVE,
    DIALOG;
    
    /**
     * Finds in-enum matching name otherwise return default subtype.
     * 
     * @param subtype
     *            of Subtitle subtype being processed.
     * @return subtitle subtype or Dialog in case of unknown subtype
     */
    @Nonnull
    public static SubtitleSubtype lookup(@Nonnull final String subtype) {
        // A null subtype throws NullPointerException; only non-null unknown strings fall back to
        // DIALOG.
        Preconditions.checkNotNull(subtype, "subtype");

        final SubtitleSubtype fallbackDefault = SubtitleSubtype.DIALOG;

        try {
            // Upper-casing with Locale.US keeps names such as "descriptive" matching on devices
            // with a Turkish default locale. An empty or unknown string makes valueOf throw, which
            // is caught below.
            return SubtitleSubtype.valueOf(subtype.toUpperCase(Locale.US));
        } catch (final IllegalArgumentException ex) {
            // default to dialog if unknown
            return fallbackDefault;
        }
    }
}
