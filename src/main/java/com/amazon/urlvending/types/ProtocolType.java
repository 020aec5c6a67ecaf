/*
 * Pairs each protocol type constant with its string form; getValue returns it and forValue finds
 * the constant from it.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Defines the supported protocol types.
 */
public enum ProtocolType implements NamedEnum {
    HTTPS ("HTTPS"),
    HTTP ("HTTP");

    private final String strValue;

    ProtocolType(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Case-sensitive: "https" returns null, not HTTPS, and a null argument throws
     * NullPointerException before any comparison.
     */
    public static ProtocolType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final ProtocolType enm : values()) {
            if (enm.strValue.equals(strValue)) {
                return enm;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
