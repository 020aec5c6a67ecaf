package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Each wire string equals its constant's name. forValue matches that string exactly.
 */
public enum OfferFilterType implements NamedEnum {
    TVOD("TVOD")
    , ALL("ALL")
    , PRIME("PRIME")
    , SUBSCRIPTIONS("SUBSCRIPTIONS")
    , YOURS_TO_WATCH("YOURS_TO_WATCH")
    , CHANNELS("CHANNELS")
    , FREE_WITH_ADS("FREE_WITH_ADS")
    , YOURS_TO_WATCH_V2("YOURS_TO_WATCH_V2")
    ;

    /**
     * Static creator method
     * @param value as String
     * @return the corresponding enum value, if any
     */
    public static OfferFilterType forValue(@Nonnull final String value) {
        // Null input throws NullPointerException. Matching is exact and case-sensitive, and an
        // unknown value returns null rather than throwing.
        Preconditions.checkNotNull(value);

        for (OfferFilterType val : values()) {
            if (val.strValue.equals(value)) {
                return val;
            }
        }

        // shouldn't happen if you pass in valid OfferFilterType value
        return null;
    }

    private OfferFilterType(final String strValue) {
        this.strValue = strValue;
    }

    private final String strValue;

    @Override
    public String getValue() {
        return strValue;
    }
}
