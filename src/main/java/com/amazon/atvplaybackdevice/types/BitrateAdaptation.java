package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Each strValue must stay distinct; forValue returns the first declared match.
 */
public enum BitrateAdaptation implements NamedEnum {
    CBR("CBR"),
    CVBR("CVBR"),
    ;

    private final String strValue;

    BitrateAdaptation(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the BitrateAdaptation which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static BitrateAdaptation forValue(String value) {
        Preconditions.checkNotNull(value);

        for (BitrateAdaptation entry : values()) {
            // Exact, case-sensitive comparison: "cbr" or " CBR" returns null.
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
