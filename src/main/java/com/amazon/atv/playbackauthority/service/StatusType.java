/*
 * Three status categories exchanged as strings equal to their constant names, converted by
 * getValue and forValue.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum StatusType implements NamedEnum {
    UNKNOWN_TITLE("UNKNOWN_TITLE"),
    UNKNOWN("UNKNOWN"),
    OWNERSHIP("OWNERSHIP");

    private final String strValue;

    private StatusType(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Unlisted strings return null, which is neither UNKNOWN nor UNKNOWN_TITLE: only the exact
     * strings "UNKNOWN" and "UNKNOWN_TITLE" resolve to those constants. Null input throws
     * NullPointerException.
     */
    public static StatusType forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (StatusType t : values()) {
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
