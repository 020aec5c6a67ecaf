/*
 * Ranks three audio formats from STEREO up to AC_3_7_1, with STEREO as the fallback and AC_3_7_1
 * as the top. fromString parses exact constant names, getLessThanOrEqualFormats returns a format
 * together with every format ranked below it, and isSurroundSound is true for every format other
 * than STEREO.
 */
package com.amazon.avod.media;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.Iterator;

import javax.annotation.Nonnull;

/** All audio formats supported by the video stack. */
public enum AudioFormat {
    STEREO,
    AC_3_5_1,
    AC_3_7_1;

    public static final AudioFormat DEFAULT = STEREO;
    public static final AudioFormat MAX = AC_3_7_1;

    /**
     * Matching is exact and case-sensitive against name(), so null or "ac_3_5_1" returns DEFAULT.
     */
    public static AudioFormat fromString(final String audioValue) {
        for (final AudioFormat audio : EnumSet.allOf(AudioFormat.class)) {
            if (audio.name().equals(audioValue)) {
                return audio;
            }
        }
        return DEFAULT;
    }

    // Maps each format to every format at or below it.
    private static final ImmutableMap<
            AudioFormat,
            /**
             * A new constant needs an entry in this map, or getLessThanOrEqualFormats will reject
             * it.
             */
            ImmutableSet<AudioFormat>
            > LESS_THAN_OR_EQUAL_AUDIO_FORMATS = ImmutableMap.<AudioFormat, ImmutableSet<AudioFormat>>of(
                    AC_3_7_1, ImmutableSet.<AudioFormat>of(STEREO, AC_3_5_1, AC_3_7_1),
                    AC_3_5_1, ImmutableSet.<AudioFormat>of(STEREO, AC_3_5_1),
                    STEREO,   ImmutableSet.<AudioFormat>of(STEREO));
    @Nonnull
    public static ImmutableSet<AudioFormat> getLessThanOrEqualFormats(@Nonnull final AudioFormat format) {
        // All three constants are keys, so only a null format fails this check, throwing
        // IllegalArgumentException.
        Preconditions.checkArgument(LESS_THAN_OR_EQUAL_AUDIO_FORMATS.containsKey(format));
        return LESS_THAN_OR_EQUAL_AUDIO_FORMATS.get(format);
    }

    public boolean isSurroundSound() {
        return this != STEREO;
    }
}
