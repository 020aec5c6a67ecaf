/*
 * Lists the HDCP levels as enum constants, each paired with the exact string used in JSON, and
 * maps such a string back to its constant.
 */
package com.amazon.atv.drm.license.widevine.coral.model;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum Hdcp implements NamedEnum {
    HDCP_V1("HDCP_V1"),
    HDCP_V2("HDCP_V2"),
    HDCP_V2_1("HDCP_V2_1"),
    HDCP_V2_2("HDCP_V2_2"),
    HDCP_NONE("HDCP_NONE");

    private final String strValue;
    private Hdcp(String strValue) {
        this.strValue = strValue;
    }
    /**
     * Case-sensitive linear scan: forValue("HDCP_V2_1") returns HDCP_V2_1, an unknown string
     * returns null, and a null argument throws NullPointerException.
     */
    public static Hdcp forValue(String value) {
        Preconditions.checkNotNull(value);
        for (Hdcp e : values()) {
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }
    @Override
    public String getValue() {
        return strValue;
    }
}
