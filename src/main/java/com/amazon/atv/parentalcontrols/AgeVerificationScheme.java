package com.amazon.atv.parentalcontrols;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum AgeVerificationScheme implements NamedEnum {
    CUSTOMER_CONFIRMATION("customerConfirmation"),
    FSK18("fsk18");

    private AgeVerificationScheme(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Reverse lookup: returns the enumeration value whose literal value matches the given one, or
     * null if there is none.
     */
    @Nullable
    public static AgeVerificationScheme forValue(@Nonnull final String value) {
        // Null input throws NullPointerException. Any other string matches only by exact,
        // case-sensitive equality with a wire value, so "fsk18" matches but "FSK18" does not, and
        // unknown values give null.
        Preconditions.checkNotNull(value);
        for (final AgeVerificationScheme e : values()) {
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }

    @Nonnull
    private final String strValue;

    @Override
    @Nonnull
    public String getValue() {
        return strValue;
    }
}
