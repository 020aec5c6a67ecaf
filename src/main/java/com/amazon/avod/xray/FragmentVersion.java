/*
 * Names the fragment versions and links each one to the exact string used for it in JSON.
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public enum FragmentVersion implements NamedEnum {
    LEGACY("Legacy"),
    SWIFT("Swift"),
    LIVE_SWIFT("LiveSwift"),
    ;

    private final String strValue;

    private FragmentVersion(@Nonnull String strValue) {
        this.strValue = strValue;
    }

    /**
     * Scans the constants for an exact, case-sensitive match: "Swift" gives SWIFT, "swift" gives
     * null, and a null argument throws.
     */
    @Nullable
    public static FragmentVersion forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);
        for (FragmentVersion foundValue : values()) {
            if (foundValue.strValue.equals(value)) {
                return foundValue;
            }
        }
        return null;
    }

    @Override
    @Nonnull
    public String getValue() {
        return strValue;
    }
}
