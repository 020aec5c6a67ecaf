/*
 * Names the two X-Ray action target kinds, each tied to the string used in JSON. getValue returns
 * that string, and forValue reverses it by an exact linear match, giving null when nothing matches
 * and throwing NullPointerException on null.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum XRayActionTargetType implements NamedEnum {
    ITEM("xrayItemTargetType"),
    WIDGET("xrayWidgetTargetType"),
    ;

    private final String strValue;

    private XRayActionTargetType(final String strValue) {
        this.strValue = strValue;
    }

    public static XRayActionTargetType forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (XRayActionTargetType value : values()) {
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
