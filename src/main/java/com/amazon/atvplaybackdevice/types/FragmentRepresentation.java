package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum FragmentRepresentation implements NamedEnum {
    ByteOffsetRange("ByteOffsetRange"),
    SeparateFile("SeparateFile"),
    ;

    /**
     * The lookup key read by forValue and returned by getValue; keep both entries' strings unique.
     */
    private final String strValue;

    FragmentRepresentation(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the FragmentRepresentation which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static FragmentRepresentation forValue(String value) {
        Preconditions.checkNotNull(value);

        for (FragmentRepresentation entry : values()) {
            // Exact match only, for example "separatefile" returns null.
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
