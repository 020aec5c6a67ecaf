/*
 * Defines two sports sub-tab kinds, HOME_TEAM and AWAY_TEAM, with the strings "homeTeamsTab" and
 * "awayTeamsTab".
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

public enum XraySportsSubTabType implements NamedEnum {

    HOME_TEAM("homeTeamsTab"),

    AWAY_TEAM("awayTeamsTab"),

    ;

    private final String strValue;

    private XraySportsSubTabType(final String val) {
        this.strValue = val;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    @Nullable
    public static XraySportsSubTabType forValue(final String val) {
        Preconditions.checkNotNull(val);
        for (XraySportsSubTabType typVal : XraySportsSubTabType.values()) {
            if (typVal.strValue.equals(val)) {
                return typVal;
            }
        }

        return null;
    }

}
