package com.amazon.weblab.mobile.settings;

import java.util.concurrent.TimeUnit;

/**
 * Instances compare by millisecond count alone, so new Interval(60, SECONDS) equals new
 * Interval(1, MINUTES).
 */
public class Interval {
    private long durationInMillis = 0;

    /**
     * @param duration
     *         duration of the interval greater than or equal to 0
     * @param unit
     *         unit of time used to specify the duration of the interval
     */
    public Interval(long duration, TimeUnit unit) {
        if (duration < 0)
            throw new IllegalArgumentException("duration can't be less than 0.");
        if (unit == null)
            throw new IllegalArgumentException("unit can't be null.");

        // Only milliseconds are kept, so smaller units truncate: 999 microseconds becomes 0.
        // TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing.
        durationInMillis = unit.toMillis(duration);
    }

    /**
     * Converts the interval from its natural unit to the specified unit.
     *
     * @param toUnit
     *         unit to convert to
     * @return duration of the interval based on the specified unit
     */
    public long convertTo(TimeUnit toUnit) {
        // Converting to a coarser unit truncates toward zero: 90 seconds in MINUTES gives 1.
        return toUnit.convert(durationInMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Interval && ((Interval) obj).durationInMillis == durationInMillis;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds the high and low 32 bits of the millisecond count, so intervals that are equal
        // always hash alike.
        return prime + (int) (durationInMillis ^ (durationInMillis >>> 32));
    }

    /**
     * Get a string representation of this interval in minutes
     *
     * @see #toString(TimeUnit)
     */
    @Override
    public String toString() {
        return toString(TimeUnit.MINUTES);
    }

    /**
     * Get a string representation of this interval in the given units, e.g.
     * "10 days" or "120 hours"
     *
     * @param unit
     *         the units to use for the string representation
     */
    public String toString(TimeUnit unit) {
        return String.format("%d %s", convertTo(unit), unit.toString()
                .toLowerCase());
    }
}
