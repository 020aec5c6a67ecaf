package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

/**
 * This TimeType enum defines the time type.
 */
public enum TimeType implements NamedEnum {

    /**
     * Value AbsoluteUtc.
     */
    ABSOLUTE_UTC("AbsoluteUtc"),

    /**
     * Value AbsolutePlayback.
     */
    ABSOLUTE_PLAYBACK("AbsolutePlayback");

    /**
     * Wire string, matched by forValue and returned by getValue.
     */
    private final String strValue;

    /**
     * Construct a TimeType enum based on the specified value.
     * @param value The value of the new TimeType.
     */
    TimeType(final String value) {
        strValue = value;
    }

    /**
     * Find the TimeType associated with a value.
     * @param value TimeType's value.
     * @return TimeType that has the desired value, or null if none matches.
     */
    public static TimeType forValue(final String value) {
        // A null argument throws NullPointerException instead of returning null.
        Preconditions.checkNotNull(value);
        for (TimeType e : values()) {
            // The match is exact and case-sensitive: "AbsoluteUtc" matches, "absoluteutc" does
            // not.
            if (e.strValue.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValue() {
        return strValue;
    }
}
