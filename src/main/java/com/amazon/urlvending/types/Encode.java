/*
 * Pairs each encoding constant with its string form, returned by getValue and resolved by
 * forValue.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Defines the supported encoding types.
 */
public enum Encode implements NamedEnum {
    H265 ("H265"),
    H264 ("H264"),
    /**
     * An explicit constant, so "NONE" parses to a value; forValue returns null only when nothing
     * matches, as with "h264".
     */
    NONE ("NONE");

    private final String strValue;

    Encode(final String strValue) {
        this.strValue = strValue;
    }

    public static Encode forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final Encode enm : values()) {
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
