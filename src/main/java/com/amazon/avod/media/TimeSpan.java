package com.amazon.avod.media;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.primitives.Longs;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Representation of a period of time which may span hours, minutes, seconds or milliseconds.
 * <p>
 * It is immutable.
 */
@Immutable
public final class TimeSpan implements Comparable<TimeSpan> {
    /**
     * These are conversion factors into nanoseconds, the only unit stored. For example, 1 ms is
     * 1,000,000 ns.
     */
    private static final long MILLIS_TO_NANO_FACTOR = 1000L * 1000L;
    private static final long MICRO_TO_NANO_FACTOR = 1000L;
    private static final long SECONDS_TO_NANO_FACTOR = 1000L * 1000L * 1000L;
    /**
     * This is never negative, because every constructor ends in the checked one-argument
     * constructor.
     */
    private final long mTimeNanoSeconds;
    /**
     * Largest value of TimeSpan.
     */
    public static final TimeSpan MAX_VALUE = new TimeSpan(0L, 0L, Integer.MAX_VALUE, 0L, 0L);
    /**
     * TimeSpan value of zero.
     */
    public static final TimeSpan ZERO = new TimeSpan(0L, 0L, 0L, 0L, 0L);

    /**
     * Constructs a TimeSpan by taking in time in nanoseconds.
     *
     * @param timeNanoSeconds Time in nanoseconds used to create a TimeSpan.
     */
    public TimeSpan(final long timeNanoSeconds) {
        // This rejects negative input, including a long computation that went past Long.MAX_VALUE
        // and wrapped to a negative value.
        Preconditions.checkArgument(timeNanoSeconds >= 0L, "Cannot construct negative TimeSpan!");
        mTimeNanoSeconds = timeNanoSeconds;
    }

    /**
     * Construct a TimeSpan from a time value and its time scale.
     * @param time time value
     * @param timeScale time scale of the time value.
     */
    public TimeSpan(final long time, final long timeScale) {
        // For example, 45,000 units at timescale 90,000 is 0.5 s, which is 500,000,000 ns.
        this(nanosecondsFromTimeScale(time,timeScale));
    }

    /**
     * Constructs a TimeSpan taking values for hours, minutes, seconds, millis, and micros.
     *
     * @param hours Number of hours represented by the TimeSpan
     * @param minutes Number of minutes represented by the TimeSpan.
     * @param seconds Number of seconds represented by the TimeSpan.
     * @param millis Number of milliseconds represented by the TimeSpan.
     * @param micros Number of microseconds represented by the TimeSpan.
     */
    public TimeSpan(final long hours, final long minutes, final long seconds, final long millis,
            final long micros) {
        // Parts are summed, not range-checked. So 90 minutes is as valid as 1 hour 30 minutes, and
        // a negative part passes if the total stays non-negative.
        this(
            hours   * 60 * 60 * SECONDS_TO_NANO_FACTOR +
            minutes * 60 * SECONDS_TO_NANO_FACTOR +
            seconds * SECONDS_TO_NANO_FACTOR +
            millis  * MILLIS_TO_NANO_FACTOR  +
            micros  * MICRO_TO_NANO_FACTOR
        );
    }

    /**
     * Constructor from another TimeSpan.
     *
     * @param time TimeSpan to copy fields from.
     */
    public TimeSpan(@Nonnull final TimeSpan time) {
        this(time.mTimeNanoSeconds);
    }

    /**
     * Returns the time representation of a Stopwatch.
     *
     * @param stopwatch Stopwatch containing the elapsed time
     */
    public TimeSpan(@Nonnull final Stopwatch stopwatch) {
        this(stopwatch.elapsed(TimeUnit.NANOSECONDS));
    }

    /**
     * Add two TimeSpan and returns the sum.
     *
     * @param timeSpan1 TimeSpan to be added.
     * @param timeSpan2 TimeSpan to be added.
     * @return sum of span1 and span2.
     */
    public static TimeSpan add(final TimeSpan timeSpan1, final TimeSpan timeSpan2) {
        // Both inputs are non-negative, so an overflowing sum always turns negative. The
        // constructor check then throws IllegalArgumentException rather than returning a wrapped
        // value.
        return new TimeSpan(timeSpan1.mTimeNanoSeconds + timeSpan2.mTimeNanoSeconds);
    }

    /**
     * Calculate the difference between two TimeSpan objects.
     *
     * @param a The endpoint that occurs earlier of the two TimeSpans.
     * @param b The endpoint that occurs later of the two TimeSpans.
     * @return Absolute difference between the endpoints, i.e., |a-b|
     */
    public static TimeSpan difference(final TimeSpan a, final TimeSpan b) {
        // The argument order does not change the result. Both values are non-negative, so the
        // subtraction cannot overflow before Math.abs.
        return new TimeSpan( Math.abs(a.mTimeNanoSeconds - b.mTimeNanoSeconds));
    }

    /**
     * Constructs the TimeSpan of the hour.
     *
     * @param hours Number of hours used to construct the time span
     * @return A TimeSpan representing the hour.
     */
    public static TimeSpan fromHours(final long hours) {
        return new TimeSpan(hours, 0, 0, 0, 0);
    }

    /**
     * Constructs the TimeSpan of the microseconds.
     *
     * @param micros Number of microseconds used to construct the time span
     *
     * @return A TimeSpan representing the microseconds.
     */
    public static final TimeSpan fromMicroseconds(final long micros) {
        return new TimeSpan(0, 0, 0, 0, micros);
    }

    /**
     * Constructs the TimeSpan of the milliseconds.
     *
     * @param millis Number of milliseconds used to construct the time span
     * @return A TimeSpan representing the milliseconds.
     */
    public static final TimeSpan fromMilliseconds(final long millis) {
        return new TimeSpan(0, 0, 0, millis, 0);
    }

    /**
     * Constructs the TimeSpan of the minutes.
     *
     * @param minutes Number of minutes used to construct the time span
     * @return A TimeSpan representing the minutes.
     */
    public static TimeSpan fromMinutes(final long minutes) {
        return new TimeSpan(0, minutes, 0, 0, 0);
    }

    /**
     * Constructs the TimeSpan of the seconds.
     * @param seconds Number of seconds used to construct the time span
     * @return A TimeSpan representing the seconds.
     */
    public static TimeSpan fromSeconds(final double seconds) {
        // This goes through whole microseconds and truncates toward zero. For example, 1.0000019 s
        // becomes 1,000,001 micros, and -0.0000001 s becomes 0 rather than failing the check.
        return new TimeSpan(0, 0, 0, 0, (long)(1_000_000 * seconds));
    }

    /**
     * Returns the hours component of the TimeSpan.
     *
     * @return hours Hours component of TimeSpan
     */
    private int getHours() {
        return getTotalHours();
    }

    /**
     * Returns the micros component of the TimeSpan.
     *
     * @return micros Microsecond component of TimeSpan
     */
    private long getMicroseconds() {
        // This is the remainder after whole milliseconds, from 0 to 999.
        return getTotalMicroseconds() % 1000;
    }

    /**
     * Returns the millis component of the TimeSpan.
     *
     * @return millis Millisecond component of TimeSpan
     */
    private long getMilliseconds() {
        return getTotalMilliseconds() % 1000;
    }

    /**
     * Returns the minutes component of the TimeSpan.
     *
     * @return minutes Minute component of TimeSpan
     */
    private int getMinutes() {
        return getTotalMinutes() % 60;
    }

    /**
     * Returns the seconds component of the TimeSpan.
     *
     * @return seconds Second component of TimeSpan
     */
    private int getSeconds() {
        return getTotalSeconds() % 60;
    }

    /**
     * Returns the maximum of the two arguments.
     *
     * @param t1 The first value to be compared.
     * @param t2 The second value to be compared.
     * @return the maximum of t1 and t2.
     */
    public static TimeSpan max(final TimeSpan t1, final TimeSpan t2) {
        return t1.compareTo(t2) < 0 ? t2 : t1;
    }

    /**
     * Returns the minimum of the two arguments.
     *
     * @param t1 The first timespan to be compared.
     * @param t2 The second timespan to be compared.
     * @return the minimum of minimum the two arguments.
     */
    public static TimeSpan min(final TimeSpan t1, final TimeSpan t2) {
        return t1.compareTo(t2) < 0 ? t1 : t2;
    }

    /**
     * Convert a timeMediaUnit with a specific timeScale to nanoseconds.
     *
     * @param timeMediaUnit time value in timeScale.
     * @param timeScale time scale of timeMediaUnit.
     * @return time value in nanoseconds.
     */
    public static long nanosecondsFromTimeScale(final long timeMediaUnit, final long timeScale) {
        Preconditions.checkArgument(timeScale > 0, "timeScale should be bigger than 0");
        // The division is done in double, so precision is limited to about 15-16 significant
        // digits, and the cast truncates. For example, 1,001 units at 30,000 gives 33,366,666 ns.
        // A negative timeMediaUnit gives negative nanoseconds, which the constructor rejects.
        return (long) ((((double) timeMediaUnit) / (double) timeScale) * (double) 1_000_000_000);
    }

    /**
     * Returns TimeSpan representing current system time.
     */
    public static TimeSpan now() {
        // This is wall-clock milliseconds since the epoch, so it follows system clock changes and
        // has millisecond resolution only.
        return fromMilliseconds(System.currentTimeMillis());
    }

    /**
     * Compare to a TimeSpan object.
     *
     * @param other TimeSpan to be compared
     * @return negative value means this TimeSpan is less than the other TimeSpan,
     *  0 means the same and positive value means large than.
     */
    @Override
    public int compareTo(final TimeSpan other) {
        // Values are never negative, so this subtraction cannot overflow and its sign alone orders
        // the two spans.
        final long delta = mTimeNanoSeconds - other.mTimeNanoSeconds;
        return (delta < 0) ? -1 : (delta > 0 ? 1 : 0);
    }

    @Override
    public boolean equals(final Object obj) {
        // Equality uses total nanoseconds only, which matches compareTo and hashCode.
        return obj instanceof TimeSpan && ((TimeSpan)obj).mTimeNanoSeconds == this.mTimeNanoSeconds;
    }

    /**
     * Returns the total representation of Hours.
     * @return Hours for this TimeSpan.
     */
    public int getTotalHours() {
        // Integer division truncates, so 119 minutes gives 1 hour.
        return getTotalMinutes() / 60;
    }

    /**
     * Total microseconds represented by TimeSpan.
     *
     * @return total microseconds represented by TimeSpan.
     */
    public long getTotalMicroseconds() {
        return mTimeNanoSeconds / MICRO_TO_NANO_FACTOR;
    }

    /**
     * Total milliseconds represented by TimeSpan.
     *
     * @return total millis represented by TimeSpan.
     */
    public long getTotalMilliseconds() {
        return mTimeNanoSeconds / MILLIS_TO_NANO_FACTOR;
    }

    /**
     * Returns the total representation of Minutes.
     * @return Minutes for this TimeSpan.
     */
    public int getTotalMinutes() {
        return getTotalSeconds() / 60;
    }

    /**
     * Total nanoseconds represented by TimeSpan.
     *
     * @return total nanoseconds.
     */
    public long getTotalNanoSeconds() {
        return mTimeNanoSeconds;
    }

    /**
     * Total seconds represented by TimeSpan.
     *
     * @return total seconds.
     */
    public int getTotalSeconds() {
        // The int cast holds up to Integer.MAX_VALUE seconds, which is exactly MAX_VALUE. Spans
        // longer than that do not fit in the result.
        return (int) (mTimeNanoSeconds / SECONDS_TO_NANO_FACTOR);
    }

    /**
     * Returns true if this TimeSpan represents a longer time period than the passed
     * TimeSpan. Simple convenience method to clean up syntax in code.
     */
    public boolean greaterThan(final TimeSpan other) {
        return compareTo(other) > 0;
    }

    /**
     * Returns true if this TimeSpan represents a longer or equal time period than the passed
     * TimeSpan. Simple convenience method to clean up syntax in code.
     */
    public boolean greaterThanEquals(final TimeSpan other) {
        return compareTo(other) >= 0;
    }

    @Override
    public int hashCode() {
        return Longs.hashCode(mTimeNanoSeconds);
    }

    /**
     * Returns true if time is equal to zero.
     */
    public boolean isZero() {
        return mTimeNanoSeconds == 0;
    }

    /**
     * Returns true if this TimeSpan represents a shorter time period than the passed
     * TimeSpan. Simple convenience method to clean up syntax in code.
     */
    public boolean lessThan(final TimeSpan other) {
        return compareTo(other) < 0;
    }

    /**
     * Returns true if this TimeSpan represents a shorter or equal time period than the passed
     * TimeSpan. Simple convenience method to clean up syntax in code.
     */
    public boolean lessThanEquals(final TimeSpan other) {
        return compareTo(other) <= 0;
    }

    /**
     * Generates a typical string representation of this time. It appears in format of HH:mm:ss.SSS(UUU)
     *
     * Example of returned String: "01:36:34.249(494)" means 1 hour, 36 minutes, 34 seconds, 249 milliseconds
     * and 494 microseconds.
     *
     * To get a more specific formatting of this TimeSpan, call {@link #toString(TimeUnit)}.
     *
     * @return - String representation of this TimeSpan.
     */
    @Override
    public String toString() {
        // For example, 5,025,123,456 ns formats as "00:00:05.025(123)" and the trailing 456 ns are
        // not shown. Locale.getDefault() lets the formatter use the locale's digit characters.
        return String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d(%03d)", getHours(), getMinutes(), getSeconds(), getMilliseconds(), getMicroseconds());
    }

    /**
     * Generates a string representation of this time, using the provided TimeUnit as the level of display detail.
     * To get a string representation with all levels, call {@link #toString()}.
     *
     * @param unit  TimeUnit used to format the output string accordingly
     *
     * @return  A string starting from specified TimeUnit only
     */
    public String toString(final TimeUnit unit) {
        final String returnString;
        // A null unit throws NullPointerException here. NANOSECONDS, MICROSECONDS and DAYS reach
        // the default branch. The other cases truncate without rounding, so 1,999 ms at SECONDS
        // prints "00:00:01".
        switch (unit) {
            case HOURS:
                returnString = String.format(Locale.getDefault(), "%02d", getHours());
                break;
            case MINUTES:
                returnString = String.format(Locale.getDefault(), "%02d:%02d", getHours(), getMinutes());
                break;
            case SECONDS:
                returnString = String.format(Locale.getDefault(), "%02d:%02d:%02d", getHours(), getMinutes(), getSeconds());
                break;
            case MILLISECONDS:
                returnString = String.format(Locale.getDefault(), "%02d:%02d:%02d.%03d", getHours(), getMinutes(), getSeconds(), getMilliseconds());
                break;
            default:
                // Other units fall back to the full format
                returnString = toString();
        }
        return returnString;
    }
}
