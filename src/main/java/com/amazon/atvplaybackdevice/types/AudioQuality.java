package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum AudioQuality implements NamedEnum {
    AC3("AC3"),
    Stereo("Stereo"),
    ;

    private final String strValue;

    AudioQuality(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the AudioQuality which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static AudioQuality forValue(String value) {
        // A null value throws NullPointerException; only a non-null unmatched string yields null.
        Preconditions.checkNotNull(value);

        for (AudioQuality entry : values()) {
            // Case-sensitive exact match, so "stereo" returns null.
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
