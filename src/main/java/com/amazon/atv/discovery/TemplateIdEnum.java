/*
 * Lists the allowed template identifiers; each one carries a string equal to its constant name,
 * and forValue maps such a string back to its constant.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum TemplateIdEnum implements NamedEnum {
    FEATURED_OFFERS_A("FEATURED_OFFERS_A"),
    TV_B("TV_B"),
    HERO_A("HERO_A"),
    TV_A("TV_A"),
    LIVE_A("LIVE_A"),
    MIXED_A("MIXED_A"),
    MOVIE_C("MOVIE_C"),
    MOVIE_A("MOVIE_A"),
    MOVIE_B("MOVIE_B");

    private final String strValue;

    TemplateIdEnum(@Nonnull String theValue) {
        this.strValue = theValue;
    }

    @Nullable
    public static TemplateIdEnum forValue(@Nonnull String theValue) {
        Preconditions.checkNotNull(theValue);

        for (TemplateIdEnum enumInstance : TemplateIdEnum.values()) {
            if (enumInstance.strValue.equals(theValue)) {
                return enumInstance;
            }
        }

        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
