package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Declaration order is not ranked by quality; UHD precedes SD and HD, so ordinal or compareTo does
 * not reflect resolution.
 */
public enum VideoQuality implements NamedEnum {
    UHD("UHD"),
    SD("SD"),
    HD("HD"),
    ;

    private final String strValue;

    VideoQuality(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the VideoQuality which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static VideoQuality forValue(String value) {
        Preconditions.checkNotNull(value);

        for (VideoQuality entry : values()) {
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
