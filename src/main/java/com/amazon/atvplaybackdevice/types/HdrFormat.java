package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum HdrFormat implements NamedEnum {
    Hdr10("Hdr10"),
    DolbyVision("DolbyVision"),
    /**
     * None is a matched entry, so forValue("None") returns it; only unmatched strings return null.
     */
    None("None"),
    ;

    private final String strValue;

    HdrFormat(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the HdrFormat which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static HdrFormat forValue(String value) {
        Preconditions.checkNotNull(value);

        for (HdrFormat entry : values()) {
            // Case-sensitive: "hdr10" does not match Hdr10.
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
