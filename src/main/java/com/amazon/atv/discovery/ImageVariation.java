/*
 * Names the image variations, each mapped to a lowercase wire string that forValue looks up and
 * getValue returns.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The basic image variation.
 *
 */
public enum ImageVariation implements NamedEnum {

    UNFOCUSED("unfocused"),

    FOCUSED("focused"),

    STANDARD("standard");

    private final String strValue;

    private ImageVariation(final String value) {

        this.strValue = value;
    }

    /**
     * A case-sensitive scan over the three constants: "focused" gives FOCUSED, while "FOCUSED"
     * gives null. A null argument throws NullPointerException.
     */
    @Nullable
    public static ImageVariation forValue(@Nonnull final String value) {

        Preconditions.checkNotNull( value );
        for ( final ImageVariation v : ImageVariation.values() ) {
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
