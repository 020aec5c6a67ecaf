/*
 * Enumerates the add, remove and update action kinds with their JSON strings. forValue scans all
 * three constants for an exact, case-sensitive match, so a string that differs in case or is
 * unknown yields null, while a null argument throws NullPointerException.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum XRayActionType implements NamedEnum {
    ADD("xrayAddActionType"),
    REMOVE("xrayRemoveActionType"),
    UPDATE("xrayUpdateActionType"),
    ;

    private final String strValue;

    private XRayActionType(final String strValue) {
        this.strValue = strValue;
    }

    public static XRayActionType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (XRayActionType value : values()) {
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
