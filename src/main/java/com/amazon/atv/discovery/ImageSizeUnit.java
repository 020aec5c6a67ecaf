/*
 * Lists the units an ImageSize may use, each paired with the wire string that forValue maps back
 * to its constant and that getValue returns.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Image Size Unit
 */
public enum ImageSizeUnit implements NamedEnum {

    /**
     * pixel
     */
    PX("px"),

    /**
     * ratio
     */
    RATIO("ratio");

    private final String strValue;

    private ImageSizeUnit(final String value) {

        this.strValue = value;
    }

    /**
     * A linear, case-sensitive scan: "px" gives PX, but "PX" gives null. A null argument throws
     * NullPointerException.
     */
    @Nullable
    public static ImageSizeUnit forValue(@Nonnull final String value) {

        Preconditions.checkNotNull( value );
        for ( final ImageSizeUnit v : ImageSizeUnit.values() ) {
            if ( v.strValue.equals( value ) ) {
                return v;
            }
        }
        return null;
    }


    @Override
    public String getValue() {

        return strValue;
    }
}
