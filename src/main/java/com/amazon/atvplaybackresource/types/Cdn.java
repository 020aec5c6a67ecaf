/*
 * Lists five CDN names, each bound to an identical JSON string, and maps strings back to
 * constants.
 */
package com.amazon.atvplaybackresource.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum Cdn implements NamedEnum {        
    Limelight("Limelight"),
    Akamai("Akamai"),
    Level3("Level3"),
    Edgecast("Edgecast"),
    Cloudfront("Cloudfront");
    

    private final String strValue;
    
    private Cdn(final String strValue) {
        this.strValue = strValue;
    }

    @Nullable
    public static Cdn forValue(@Nonnull String strValue) {
        Preconditions.checkNotNull(strValue);
        for (Cdn enumMember : values()) {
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
