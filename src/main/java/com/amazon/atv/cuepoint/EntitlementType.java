/*
 * Maps each entitlement constant to the string used for it in JSON. forValue maps a string back to
 * its constant, and getValue supplies the string for NamedEnum.
 */
package com.amazon.atv.cuepoint;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
* Entitlement types available in Cuepoint.
**/
public enum EntitlementType implements NamedEnum {
    Subscription3P("THIRD_PARTY_SUBSCRIPTION"),
    
    Purchase("PURCHASE"),
    
    A4KSubscription("A4K_SUBSCRIPTION"),
    
    Rental("RENTAL"),
    
    PrimeSubscription("PRIME_SUBSCRIPTION"),
    
    Free("FREE"),
    
    AdSupported("AD_SUPPORTED"),
    ;

    EntitlementType(final String strValue) {
        this.strValue = strValue;
    }

    private final String strValue;

    /**
     * Gets the enum with the string value {@code v}, or null if there is none.
     */
    @Nullable
    public static EntitlementType forValue(@Nonnull final String v) {
        // Null input throws NullPointerException rather than returning null. The scan compares
        // strings exactly, case included, so "RENTAL" gives Rental while "rental" gives null.
        Preconditions.checkNotNull(v);
        for (EntitlementType value : EntitlementType.values()) {
            if (value.strValue.equals(v)) { 
                return value;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
