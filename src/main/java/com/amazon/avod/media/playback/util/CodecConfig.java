/*
 * Holds a codec's four-character code after the constructor checks that it is non-null, exactly
 * four characters long and entirely ASCII. AudioConfig and VideoConfig build on this class and
 * inherit the check.
 */
package com.amazon.avod.media.playback.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Codec configuration.
 */
@Immutable
public class CodecConfig {
    private final String mFourCC;

    public CodecConfig(final String fourCC) {
        Preconditions.checkNotNull(fourCC);
        Preconditions.checkArgument(fourCC.length() == 4, "fourCC is not 4 characters long.");
        Preconditions.checkArgument(CharMatcher.ASCII.matchesAllOf(fourCC), "fourCC is not in the ASCII range.");
        mFourCC = fourCC;
    }

    @Nonnull
    public String getFourCC() {
        return mFourCC;
    }
}
