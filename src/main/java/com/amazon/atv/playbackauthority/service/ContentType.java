/*
 * Three content categories as a NamedEnum whose wire strings equal the constant names, with
 * forValue as the inverse of getValue.
 */
package com.amazon.atv.playbackauthority.service;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum ContentType implements NamedEnum {
    MOVIE("MOVIE"),
    TV("TV"),
    LIVE("LIVE");

    private final String strValue;

    private ContentType(final String rawValue) {
        strValue = rawValue;
    }

    /**
     * Walks values() in declaration order; no two strings repeat, so at most one constant can
     * match, and no match yields null. Null input throws NullPointerException.
     */
    public static ContentType forValue(@Nonnull final String serialized) {
        Preconditions.checkNotNull(serialized);
        for (ContentType t : values()) {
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
