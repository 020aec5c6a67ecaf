/*
 * Enumerates four text levels as constants whose string values equal their names; forValue scans
 * values() for an exact, case-sensitive match and returns null when none matches.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum TextType implements NamedEnum {
    SECONDARY("SECONDARY"),
    PRIMARY("PRIMARY"),
    TERTIARY("TERTIARY"),
    QUATERNARY("QUATERNARY");

    private final String strValue;

    TextType(@Nonnull String theValue) {
        this.strValue = theValue;
    }

    @Nullable
    public static TextType forValue(@Nonnull String theValue) {
        Preconditions.checkNotNull(theValue);

        for (TextType enumInstance : TextType.values()) {
            if (enumInstance.strValue.equals(theValue)) {
                return enumInstance;
            }
        }

        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
