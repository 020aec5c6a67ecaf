/*
 * Names the image types as constants whose wire strings equal their names; forValue looks a string
 * up and getValue returns it.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Basic image type.
 *
 */
public enum ImageType implements NamedEnum {

    SECONDARY("SECONDARY"),

    PRIMARY("PRIMARY"),

    TERTIARY("TERTIARY");

    private final String strValue;

    private ImageType(final String value) {

        this.strValue = value;
    }

    /**
     * An exact, case-sensitive match: "PRIMARY" gives PRIMARY, while "primary" gives null. A null
     * argument throws NullPointerException.
     */
    @Nullable
    public static ImageType forValue(@Nonnull final String value) {

        Preconditions.checkNotNull( value );
        for ( final ImageType v : ImageType.values() ) {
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
