/*
 * One-constant NamedEnum for video features, serialized as a string equal to the constant name.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum VideoFeature implements NamedEnum {
    HDR("HDR");

    private final String strValue;

    private VideoFeature(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Returns HDR only for the exact string "HDR"; "hdr" or any other non-null string gives null,
     * and null throws NullPointerException.
     */
    public static VideoFeature forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (VideoFeature t : values()) {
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
