/*
 * Lists the debug levels, each with a JSON string equal to its constant name; getValue returns
 * that string, and forValue finds a constant by exact, case-sensitive match, returning null for an
 * unknown string such as "warn".
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum DebugLevel implements NamedEnum {
    ERROR     ("ERROR"),
    NONE      ("NONE"),
    INFO      ("INFO"),
    DEBUG     ("DEBUG"),
    WARN      ("WARN"),
    ;

    private final String strValue;

    private DebugLevel(final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    @Nullable
    public static DebugLevel forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);
        for (final DebugLevel en : values()) {
            if (en.strValue.equals(value)) {
                return en;
            }
        }
        return null;
    }
}
