/*
 * Single-constant enum that binds MLFv2 to its JSON string, with getValue for the forward
 * direction and forValue for reverse lookup.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum LanguageFeature implements NamedEnum {        
    MLFv2("MLFv2");
    

    private final String strValue;
    
    private LanguageFeature(final String strValue) {
        this.strValue = strValue;
    }

    @Nullable
    public static LanguageFeature forValue(@Nonnull String strValue) {
        Preconditions.checkNotNull(strValue);
        for (LanguageFeature enumMember : values()) {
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
