/*
 * Maps each filter-kind constant to its wire string and back; forValue scans values() for an
 * exact, case-sensitive match, returns null for an unknown string and throws NullPointerException
 * on null.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * Filter Key identifies the kind of a filter.
 */
public enum FilterKey implements NamedEnum {
    /** Offer filter key. */
    OFFER_FILTER("OFFER_FILTER"),

    /** Browse filter key. */
    BROWSE_FILTER("BROWSE_FILTER");

    private final String strValue;

    private FilterKey(final String value) {
        this.strValue = value;
    }

    public static FilterKey forValue(final String value) {
        Preconditions.checkNotNull(value);
        for (final FilterKey val : values()) {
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
