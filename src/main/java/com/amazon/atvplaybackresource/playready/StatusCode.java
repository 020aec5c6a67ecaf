/*
 * Enumerates four status values, each bound to the exact string used for it in JSON.
 */
package com.amazon.atvplaybackresource.playready;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum StatusCode implements NamedEnum {        
    DENIED("DENIED"),
    DEGRADED("DEGRADED"),
    ERROR("ERROR"),
    GRANTED("GRANTED");
    

    private final String strValue;
    
    private StatusCode(final String strValue) {
        this.strValue = strValue;
    }

    @Nullable
    public static StatusCode forValue(@Nonnull String strValue) {
        Preconditions.checkNotNull(strValue);
        for (StatusCode enumMember : values()) {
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
