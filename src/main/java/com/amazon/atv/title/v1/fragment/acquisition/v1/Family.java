/*
 * Lists the title families, maps each to its string value, and does the reverse lookup in
 * forValue.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Title families, each with its string value.
 */
public enum Family implements NamedEnum {
    MOVIE("MOVIE"),
    SEASON_PASS("SEASON_PASS"),
    EPISODE("EPISODE"),
    SEASON("SEASON");

    private final String strValue;

    Family(final String strValue_) {
        strValue = strValue_;
    }

    /**
     * A linear, case-sensitive scan over values(): "EPISODE" returns EPISODE, while "episode" or
     * any unknown string returns null, and a null argument makes the Guava check throw
     * NullPointerException.
     */
    @Nullable
    public static Family forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);
        for (Family name : values()) {
            if (name.strValue.equals(value)) {
                return name;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
