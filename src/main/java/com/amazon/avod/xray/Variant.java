/*
 * Lists four display variants, each tied to the string used for it in JSON, with a reverse lookup
 * from that string.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum Variant implements NamedEnum {
    COMPANION_NORMAL("CompanionNormal"),
    PLAYBACK_COMPACT("PlaybackCompact"),
    COMPANION_COMPACT("CompanionCompact"),
    PLAYBACK_NORMAL("PlaybackNormal");

    private final String strValue;

    Variant(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Linear scan with an exact, case-sensitive match; returns null for an unknown string and
     * throws NullPointerException for a null one.
     */
    public static Variant forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);
        for (Variant e : Variant.values()) {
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
