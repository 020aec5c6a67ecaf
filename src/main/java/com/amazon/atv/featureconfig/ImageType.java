/*
 * Maps three image kinds to lowercase string values and back again.
 */
package com.amazon.atv.featureconfig;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 *  The type of image
 */
public enum ImageType implements NamedEnum {
    SERIES("series"),
    EPISODE("episode"),
    SEASON("season"),
    ;

    private final String value;
    private ImageType(String value) {
        this.value = value;
    }

    /**
     * Scans values() for an exact, case-sensitive match and returns null when none matches, so
     * "Series" yields null. A null argument throws NullPointerException.
     */
    public static ImageType forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);
        for (ImageType each : values()) {
            if (each.value.equals(value)) {
                return each;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return value;
    }

}
