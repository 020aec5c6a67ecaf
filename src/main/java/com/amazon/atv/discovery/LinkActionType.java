/*
 * Enumerates three link action levels, each tied to the exact string it uses in JSON.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum LinkActionType implements NamedEnum {
    SECONDARY("SECONDARY"),
    PRIMARY("PRIMARY"),
    TERTIARY("TERTIARY");

    private final String strValue;

    LinkActionType(String s) {
        this.strValue = s;
    }

    @Nullable
    public static LinkActionType forValue(final String value) {
        // A null value throws NullPointerException. Otherwise the match is exact and
        // case-sensitive, so "PRIMARY" gives PRIMARY while "primary" gives null.
        Preconditions.checkNotNull(value);
        for (final LinkActionType val : values()) {
            if (val.strValue.equals(value)) {
                return val;
            }
        }
        return null;
    }

    @Override
    @Nonnull
    public String getValue() {
        return strValue;
    }
}
