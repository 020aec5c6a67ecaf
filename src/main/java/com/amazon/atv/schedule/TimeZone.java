package com.amazon.atv.schedule;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * All the possible eligible time zone entries
 */
public enum TimeZone implements NamedEnum {
    /**
     * Pacific Standard Time
     */
    PST("PST"),

    /**
     * Central Standard Time
     */
    CST("CST"),

    /**
     * UTC Time Zone
     */
    UTC("UTC"),

    /**
     * Eastern Standard Time
     */
    EST("EST"),

    /**
     * Japan Standard Time
     */
    JST("JST"),

    /**
     * Central European Summer Time
     */
    CEST("CEST"),

    /**
     * Greenwich Mean Time
     */
    GMT("GMT"),

    /**
     * Mountain Standard Time
     */
    MST("MST");

    private final String strValue;

    /**
     * For every constant the stored string equals the constant name, so getValue() and name()
     * agree.
     */
    private TimeZone(final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Get the TimeZone identified by the given string value.
     *
     * @param value The string value for which to get the corresponding enum value
     * @return The {@link TimeZone} instance corresponding to the given string value,
     *          or null if no corresponding instance could be found
     */
    public static TimeZone forValue(final String value) {
        // A null argument throws NullPointerException instead of returning null.
        Preconditions.checkNotNull(value);
        // The match is exact and case-sensitive, so "pst" returns null rather than PST. Callers
        // must check for null.
        for (final TimeZone e : TimeZone.values()) {
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }

    @Override
    public String getValue() {
        return strValue;
    }
}
