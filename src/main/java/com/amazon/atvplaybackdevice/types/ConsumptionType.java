package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum ConsumptionType implements NamedEnum {
    Streaming("Streaming"),
    Download("Download"),
    ;

    private final String strValue;

    ConsumptionType(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the ConsumptionType which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static ConsumptionType forValue(String value) {
        Preconditions.checkNotNull(value);

        for (ConsumptionType entry : values()) {
            if (entry.strValue.equals(value)) {
                return entry;
            }
        }

        // Unknown strings return null instead of throwing, so callers must handle null; for
        // example "streaming" in lower case returns null.
        return null;
    }

    public String getValue() {
        return strValue;
    }
}
