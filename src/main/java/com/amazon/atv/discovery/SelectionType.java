/*
 * Maps the two selection modes to and from their lowercase JSON strings: getValue gives the
 * string, and forValue scans the constants to turn a string back into one.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum SelectionType implements NamedEnum {
    EXCLUSIVE("exclusive"),
    INCLUSIVE("inclusive"),
    ;

    private final String strValue;

    private SelectionType(String strValue) {
        this.strValue = strValue;
    }

    /** Returns the {@link SelectionType} matching the string value, or null if none matches. */
    public static SelectionType forValue(String value) {
        // A null argument throws NullPointerException here rather than returning null; matching is
        // case-sensitive, so "Exclusive" matches nothing.
        Preconditions.checkNotNull(value);
        for (SelectionType enumValue : SelectionType.values()) {
            if (enumValue.strValue.equals(value)) {
                return enumValue;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
