package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum StreamingTechnology implements NamedEnum {
    MP4("MP4"),
    WMV("WMV"),
    MPEGPS("MPEGPS"),
    SmoothStreaming("SmoothStreaming"),
    MPEGTS("MPEGTS"),
    DASH("DASH"),
    HLS("HLS"),
    ;

    /**
     * Compared by forValue and returned by getValue; changing a string changes which input
     * resolves to that constant.
     */
    private final String strValue;

    StreamingTechnology(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the StreamingTechnology which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static StreamingTechnology forValue(String value) {
        Preconditions.checkNotNull(value);

        for (StreamingTechnology entry : values()) {
            // Exact match: "Dash" or "dash" returns null, only "DASH" matches.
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
