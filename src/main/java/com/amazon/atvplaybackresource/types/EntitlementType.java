/*
 * Enumerates seven entitlement kinds, each bound to an identical JSON string; getValue gives that
 * string and forValue maps it back.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum EntitlementType implements NamedEnum {        
    THIRD_PARTY_SUBSCRIPTION("THIRD_PARTY_SUBSCRIPTION"),
    AD_SUPPORTED("AD_SUPPORTED"),
    RENTAL("RENTAL"),
    A4K_SUBSCRIPTION("A4K_SUBSCRIPTION"),
    FREE("FREE"),
    PRIME_SUBSCRIPTION("PRIME_SUBSCRIPTION"),
    PURCHASE("PURCHASE");
    

    private final String strValue;
    
    private EntitlementType(final String strValue) {
        this.strValue = strValue;
    }

    @Nullable
    public static EntitlementType forValue(@Nonnull String strValue) {
        Preconditions.checkNotNull(strValue);
        for (EntitlementType enumMember : values()) {
            if (enumMember.strValue.equals(strValue)) {
                return enumMember;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
