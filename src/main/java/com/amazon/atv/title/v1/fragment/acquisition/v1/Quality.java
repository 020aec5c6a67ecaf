/*
 * Lists three picture quality values, each tied to its exact string form.
 */
package com.amazon.atv.title.v1.fragment.acquisition.v1;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

public enum Quality implements NamedEnum {
    UHD("UHD"),

    SD("SD"),

    HD("HD");

    private final String strValue;

    private Quality(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    @Override
    public String getValue() {
        return strValue;
    }

    /**
     * Matches by exact, case-sensitive string, so "HD" gives HD but "hd" gives null; a null
     * argument throws NullPointerException.
     */
    public static Quality forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value);

        for (final Quality rawValue : values()) {
            if (rawValue.strValue.equals(value)) {
                return rawValue;
            }
        }
        return null;
    }
}
