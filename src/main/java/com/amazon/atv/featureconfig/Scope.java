package com.amazon.atv.featureconfig;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The wire form of each constant is the lowercase string passed to it.
 */
public enum Scope implements NamedEnum {
    /**
     * Indicates a device-specific preference
     */
    DEVICE("device"),
    /**
     * Indicates a customer-wide preference
     */
    CUSTOMER("customer"),
    ;

    private final String strValue;
    private Scope(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the constant with the given value, or null if there is none.
     */
    public static Scope forValue(@Nonnull final String strValue) {
        // A null argument throws NullPointerException rather than returning null.
        Preconditions.checkNotNull(strValue);
        for (final Scope candidate : Scope.values()) {
            // Matching is exact and case-sensitive, so "Device" gives null.
            if (candidate.strValue.equals(strValue)) {
                return candidate;
            }
        }

        return null;
    }

    @Override
    @Nonnull
    public String getValue() {
        return strValue;
    }
}
