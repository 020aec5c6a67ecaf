package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum DRMKeyScheme implements NamedEnum {
    SINGLE_KEY("SINGLE_KEY"),
    DUAL_KEY("DUAL_KEY"),
    ;

    private final String strValue;

    DRMKeyScheme(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the DRMKeyScheme which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static DRMKeyScheme forValue(String value) {
        // Preconditions.checkNotNull throws NullPointerException for null, which is distinct from
        // the null returned for an unmatched string.
        Preconditions.checkNotNull(value);

        for (DRMKeyScheme entry : values()) {
            if (entry.strValue.equals(value)) {
                return entry;
            }
        }

        return null;
    }

    public String getValue() {
        return strValue;
    }
}
