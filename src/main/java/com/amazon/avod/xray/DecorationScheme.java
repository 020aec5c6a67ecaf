package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Enum class for values of X-Ray decoration schemes
 */
public enum DecorationScheme implements NamedEnum {
    /**
     * These strings are the exact values forValue matches, case-sensitively.
     */
    FILMOGRAPHY("x-ray-filmography"),
    FILMOGRAPHY_ANDROID_INCEPTION_V1("mobile-android-v1");
    
    @Nonnull
    private final String strValue;
    
    DecorationScheme(@Nonnull final String strValue) {
        this.strValue = strValue;
    }
    
    /** Convenience method to obtain the enum corresponding to a given string value, or null if none matches. */
    @Nullable
    public static DecorationScheme forValue(@Nonnull final String value) {
        // A null argument throws NullPointerException instead of returning null.
        Preconditions.checkNotNull(value);
        DecorationScheme result = null;
        for (final DecorationScheme uim : DecorationScheme.values()) {
            if (uim.getValue().equals(value)) {
                result = uim;
                break;
            }
        }
        // Returns null when no scheme's string matches exactly.
        return result;
    }
    
    // Mandated by the NamedEnum contract.
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
}
