package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * FilterType defines the expected format of a filter:
 * either a singleFilter or multiFilter.
 */
public enum FilterType implements NamedEnum {
    /**
     * Filter for a single value to select.
     */
    SINGLE_FILTER("singleFilter"),

    /**
     * Filter for multiple values to select.
     */
    MULTI_FILTER("multiFilter");

    private final String strValue;
    
    private FilterType(final String value) {
        this.strValue = value;
    }

    /**
     * The wire strings are camel case and differ from the constant names, so
     * valueOf("singleFilter") would throw where this lookup succeeds. Null input throws; an
     * unknown string returns null.
     */
    public static FilterType forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (final FilterType val : values()) {
            if (val.strValue.equals(value)) {
                return val;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
