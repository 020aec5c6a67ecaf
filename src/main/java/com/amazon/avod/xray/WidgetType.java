/*
 * Lists the widget kinds, each paired with its JSON string value. forValue maps a string back to a
 * constant by an exact, case-sensitive scan over all constants; it returns null for an unknown
 * string and throws NullPointerException for null input.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum WidgetType implements NamedEnum {
    TIME_INDEXED_COLLECTION("timeIndexedCollection"),
    XRAY_FLOATABLE_WIDGET("xrayFloatableWidget"),
    XRAY_TAB("xrayTab"),
    ;

    private final String strValue;

    private WidgetType(final String strValue) {
        this.strValue = strValue;
    }

    public static WidgetType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (WidgetType value : values()) {
            if (value.strValue.equals(strValue)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
