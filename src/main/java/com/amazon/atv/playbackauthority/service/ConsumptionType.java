/*
 * Lists the three ways content can be consumed, mapping each to a wire string that matches the
 * constant name, read out by getValue and parsed back by forValue.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum ConsumptionType implements NamedEnum {
    STREAM("STREAM"),
    DOWNLOAD("DOWNLOAD"),
    WHISPERCACHE("WHISPERCACHE");

    private final String strValue;

    private ConsumptionType(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Returns null for any string outside STREAM, DOWNLOAD and WHISPERCACHE instead of throwing,
     * so callers must check the result; null input throws NullPointerException.
     */
    public static ConsumptionType forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (ConsumptionType t : values()) {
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
