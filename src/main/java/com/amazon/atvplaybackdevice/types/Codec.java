package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum Codec implements NamedEnum {
    H265("H265"),
    H264("H264"),
    ;

    private final String strValue;

    /**
     * strValue currently equals each constant's name, but forValue matches strValue, not name(),
     * so renaming a constant alone keeps lookups working.
     */
    Codec(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the Codec which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static Codec forValue(String value) {
        Preconditions.checkNotNull(value);

        for (Codec entry : values()) {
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
