/*
 * Two DRM type identifiers exchanged as strings equal to their constant names; getValue and
 * forValue convert in each direction.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum DrmType implements NamedEnum {
    SOFTWARE_PLAYREADY("SOFTWARE_PLAYREADY"),
    FAIRPLAY("FAIRPLAY");

    private final String strValue;

    private DrmType(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Any value other than the two listed, such as lowercase "fairplay", returns null; null input
     * throws NullPointerException from the precondition.
     */
    public static DrmType forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (DrmType t : values()) {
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
