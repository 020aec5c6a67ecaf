/*
 * Seven kinds of entitlement, serialized as strings identical to the constant names, with getValue
 * producing that string and forValue reading it back.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum EntitlementType implements NamedEnum {
    THIRD_PARTY_SUBSCRIPTION("THIRD_PARTY_SUBSCRIPTION"),
    AD_SUPPORTED("AD_SUPPORTED"),
    RENTAL("RENTAL"),
    A4K_SUBSCRIPTION("A4K_SUBSCRIPTION"),
    FREE("FREE"),
    PRIME_SUBSCRIPTION("PRIME_SUBSCRIPTION"),
    PURCHASE("PURCHASE");

    private final String strValue;

    private EntitlementType(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Linear, case-sensitive scan over all seven constants; an entitlement string not listed here
     * parses to null rather than failing, so callers must handle null. Null input throws
     * NullPointerException.
     */
    public static EntitlementType forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (EntitlementType t : values()) {
            if (t.strValue.equals(serialized)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
