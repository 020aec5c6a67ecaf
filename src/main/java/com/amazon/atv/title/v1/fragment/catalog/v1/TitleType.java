/*
 * TitleType lists four kinds of title, each carrying the string that forValue matches and getValue
 * returns.
 */
package com.amazon.atv.title.v1.fragment.catalog.v1;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Type of title.
 */
public enum TitleType implements NamedEnum {
    MOVIE("MOVIE"),
    EPISODE("EPISODE"),
    SHOW("SHOW"),
    SEASON("SEASON")
    ;

    private final String strValue;

    private TitleType(String strValue) {
        this.strValue = strValue;
    }

    /**
     * forValue does an exact, case-sensitive linear search, so "movie" finds nothing; a null
     * argument throws NullPointerException.
     */
    public static TitleType forValue(String strValue) {
        Preconditions.checkNotNull(strValue);
        for (TitleType val : TitleType.values()) {
            if (val.strValue.equals(strValue)) {
                return val;
            }
        }
        // Callers must handle null for any unrecognised string.
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
