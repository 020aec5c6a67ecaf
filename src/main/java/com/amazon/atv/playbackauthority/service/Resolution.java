/*
 * Four video resolutions carried as strings equal to their constant names; getValue emits them and
 * forValue parses them.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum Resolution implements NamedEnum {
    RES_2160P("RES_2160P"),
    RES_1080P("RES_1080P"),
    RES_720P("RES_720P"),
    RES_576P("RES_576P");

    private final String strValue;

    private Resolution(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Exact string match only, so "RES_2160P" returns RES_2160P while "2160P" or "RES_2160p"
     * return null; a null argument throws NullPointerException.
     */
    public static Resolution forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (Resolution t : values()) {
            if (t.strValue.equals(serialized)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }

}
