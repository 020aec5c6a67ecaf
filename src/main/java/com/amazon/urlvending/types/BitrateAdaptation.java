/*
 * Pairs each bitrate adaptation constant with its string form, which getValue returns and forValue
 * resolves back to the constant.
 */
package com.amazon.urlvending.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Defines the types of bitrate adaptation supported.
 */
public enum BitrateAdaptation implements NamedEnum {
    CBR ("CBR"),
    CVBR ("CVBR");

    private final String strValue;

    BitrateAdaptation(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Yields the constant whose string equals the argument exactly, or null if none does; for
     * example, "VBR" gives null.
     */
    public static BitrateAdaptation forValue(final String strValue) {
        Preconditions.checkNotNull(strValue);
        for (final BitrateAdaptation enm : values()) {
            if (enm.strValue.equals(strValue)) {
                return enm;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return this.strValue;
    }
}
