package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum ResourceUsage implements NamedEnum {
    OptimisticFulfillment("OptimisticFulfillment"),
    CacheResources("CacheResources"),
    ImmediateConsumption("ImmediateConsumption"),
    ;

    private final String strValue;

    ResourceUsage(String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the ResourceUsage which corresponds to the given value, or null if such
     * an enum does not exist.
     */
    public static ResourceUsage forValue(String value) {
        Preconditions.checkNotNull(value);

        // Linear scan in declaration order; returns the first entry whose strValue equals value
        // exactly.
        for (ResourceUsage entry : values()) {
            if (entry.strValue.equals(value)) {
                return entry;
            }
        }

        // Unmatched strings, including differently cased ones like "cacheresources", return null.
        return null;
    }

    public String getValue() {
        return strValue;
    }
}
