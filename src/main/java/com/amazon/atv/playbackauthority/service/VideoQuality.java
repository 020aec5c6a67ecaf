/*
 * Three video quality tiers exchanged as strings equal to their constant names, with getValue and
 * forValue as inverse conversions.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum VideoQuality implements NamedEnum {
    UHD("UHD"),
    SD("SD"),
    HD("HD");

    private final String strValue;

    private VideoQuality(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Case-sensitive: "HD" returns HD but "hd" returns null; null input throws
     * NullPointerException.
     */
    public static VideoQuality forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (VideoQuality t : values()) {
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
