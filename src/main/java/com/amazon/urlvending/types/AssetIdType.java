/*
 * Pairs each asset id type constant with its string form; forValue looks a constant up by that
 * string and getValue returns it.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Defines the types of media products.
 */
public enum AssetIdType implements NamedEnum {
    VCID ("VCID"),
    PID ("PID");

    private final String strValue;

    AssetIdType(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Scans values() in declaration order; an unknown string such as "vcid" yields null, while a
     * null argument fails the Guava null check.
     */
    public static AssetIdType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final AssetIdType enm : values()) {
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
