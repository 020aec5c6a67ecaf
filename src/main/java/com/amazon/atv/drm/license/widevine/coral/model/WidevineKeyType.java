/*
 * Lists the three key types a key can carry; each constant holds the text it is matched against
 * and returned through NamedEnum.getValue, and that text equals the constant's own name.
 */
package com.amazon.atv.drm.license.widevine.coral.model;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum WidevineKeyType implements NamedEnum {        CONTENT("CONTENT"),        SERVICE_CERTIFICATE("SERVICE_CERTIFICATE"),        HDCP_TEST("HDCP_TEST"),        ;        
    @Nonnull    private final String strValue;

    WidevineKeyType(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Scans the constants in declaration order. A null argument throws NullPointerException, and
     * text with no exact match, such as lower-case content, returns null.
     */
    public static WidevineKeyType forValue(@Nonnull final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final WidevineKeyType value : WidevineKeyType.values()) {
            if (value.strValue.equals(strValue)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
    
}
