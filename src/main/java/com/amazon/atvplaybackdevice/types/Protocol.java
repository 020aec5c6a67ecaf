package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum Protocol implements NamedEnum {
    Https("Https"),
    Http("Http"),
    ;

    private final String strValue;

    Protocol(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the Protocol which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static Protocol forValue(String value) {
        // Null throws NullPointerException rather than returning null.
        Preconditions.checkNotNull(value);

        for (Protocol entry : values()) {
            // Case-sensitive exact match: "HTTPS" or "https" returns null, not Https.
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
