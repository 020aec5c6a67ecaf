package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Each wire string equals its constant's name, for example "FREE_WITH_ADS".
 */
public enum OfferType implements NamedEnum {
    TVOD("TVOD")
    , PRIME("PRIME")
    , SUBSCRIPTION("SUBSCRIPTION")
    , FREE_WITH_ADS("FREE_WITH_ADS")
    , NONE("NONE")
    ;

    /**
     * Static creator method
     * @param value as String
     * @return the corresponding enum value, if any
     */
    public static OfferType forValue(@Nonnull final String value) {
        // Null input throws NullPointerException. An unmatched or differently cased value returns
        // null.
        Preconditions.checkNotNull(value);

        for (OfferType val : values()) {
            if (val.strValue.equals(value)) {
                return val;
            }
        }

        // shouldn't happen if you pass in valid OfferType value
        return null;
    }

    private OfferType(final String strValue) {
        this.strValue = strValue;
    }

    private final String strValue;

    @Override
    public String getValue() {
        return strValue;
    }
}
