/*
 * Maps each mode constant to its wire string and back; getValue returns that string.
 * forValue("Live") returns LIVE, while "live" returns null because matching is exact; a null
 * argument throws NullPointerException.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum Mode implements NamedEnum {

    GLOBAL_TRAINING("GlobalTraining"),
    CUSTOMIZED_USER("CustomizedUser"),
    LIVE("Live"); 

    private Mode(String strValue) {
        this.strValue = strValue;
    }

    public static Mode forValue(String strValue) {
        Preconditions.checkNotNull(strValue);

        for (Mode item : Mode.values()) {
            if (item.strValue.equals(strValue)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    private final String strValue;
}
