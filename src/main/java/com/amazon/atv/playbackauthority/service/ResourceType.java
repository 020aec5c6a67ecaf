/*
 * Single-constant NamedEnum for resource kinds, whose one wire string equals its constant name.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum ResourceType implements NamedEnum {
    LICENSE("LICENSE");

    private final String strValue;

    private ResourceType(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * With only one constant, this returns LICENSE for exactly "LICENSE" and null for every other
     * non-null string; null input throws NullPointerException.
     */
    public static ResourceType forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (ResourceType t : values()) {
            if (t.strValue.equals(serialized)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
