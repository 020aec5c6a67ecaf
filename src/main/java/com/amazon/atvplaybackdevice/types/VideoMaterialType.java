package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum VideoMaterialType implements NamedEnum {
    ValueAdded("ValueAdded"),
    External("External"),
    Feature("Feature"),
    Trailer("Trailer"),
    LiveStreaming("LiveStreaming"),
    ;

    private final String strValue;

    VideoMaterialType(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the VideoMaterialType which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static VideoMaterialType forValue(String value) {
        // Null throws NullPointerException; callers must check for null before calling, and also
        // handle a null result for unknown strings.
        Preconditions.checkNotNull(value);

        for (VideoMaterialType entry : values()) {
            // Case-sensitive, for example "feature" returns null.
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
