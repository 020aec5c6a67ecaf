/*
 * Maps the wire strings mShop, mp3 and www to constants. forValue matches exactly and
 * case-sensitively, returns null for an unknown string, and throws NullPointerException for a null
 * one.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

public enum ApplicationId implements NamedEnum {
    MSHOP("mShop"),
    MUSIC("mp3"),
    WEB("www");

    private final String strValue;

    private ApplicationId(final String value) {
        strValue = value;
    }

    public static ApplicationId forValue(final String value) {
        Preconditions.checkNotNull(value);

        // A linear scan over the three constants.
        for (final ApplicationId type : ApplicationId.values()) {
            if (type.strValue.equals(value)) {
                return type;
            }
        }

        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
