package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastTimeSpan;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Represents a span of time.
 */
public class Duration {
    /**
     * Not range-checked; the value is kept exactly as given.
     */
    private final long mMilliseconds;

    /**
     * Creates a {@code Duration} from a given number of milliseconds.
     *
     * @param milliseconds number of milliseconds used to create the duration
     */
    public Duration(final long milliseconds) {
        this.mMilliseconds = milliseconds;
    }

    /**
     * Creates a {@code Duration} from a given {@code VastTimeSpan}.
     *
     * @param timeSpan time span used to create the duration
     */
    public Duration(final VastTimeSpan timeSpan) {
        // Throws NullPointerException when timeSpan is null.
        this.mMilliseconds = Preconditions.checkNotNull(timeSpan).getTotalMilliseconds();
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        // Compares exact classes, so a subclass instance never equals a plain Duration even with
        // the same milliseconds.
        if ((object == null) || (getClass() != object.getClass())) {
            return false;
        }

        final Duration duration = (Duration) object;

        if (mMilliseconds != duration.mMilliseconds) {
            return false;
        }

        return true;
    }

    /**
     * Gets the total number of milliseconds that this {@code Duration} represents.
     *
     * @return the total number of milliseconds that this {@code Duration} represents
     */
    public long getTotalMilliseconds() {
        return mMilliseconds;
    }

    /**
     * Gets the total number of seconds that this {@code Duration} represents.
     *
     * @return the total number of seconds that this {@code Duration} represents
     */
    public long getTotalSeconds() {
        // Truncates toward zero, e.g. 1999 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(mMilliseconds);
    }

    @Override
    public int hashCode() {
        // Hashes only the milliseconds, which keeps it consistent with equals.
        return Objects.hashCode(mMilliseconds);
    }

    /**
     * Gets a {@code String} represented in the Beacon timecode format {@code HH:MM:SS.mmm}, where:
     * <ul>
     * <li>{@code HH} is a two-digit zero padded integer representing full hours in the duration.</li>
     * <li>{@code MM} is a two-digit zero padded integer representing full minutes in the given duration, modulo 60
     * minutes.</li>
     * <li>{@code SS} is a two-digit zero padded integer representing full seconds in the given duration, modulo 60
     * seconds.</li>
     * <li>{@code mmm} is a three-digit zero padded integer representing full milliseconds in the given duration,
     * modulo 1000 milliseconds.</li>
     * </ul>
     *
     * @return the {@code String} of this {@link Duration} represented in the beacon timecode format
     */
    public String toBeaconString() {
        // Hours are not wrapped, e.g. 3723004 ms gives "01:02:03.004" and 90000000 ms gives
        // "25:00:00.000". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                TimeUnit.MILLISECONDS.toHours(mMilliseconds),
                TimeUnit.MILLISECONDS.toMinutes(mMilliseconds) % 60,
                TimeUnit.MILLISECONDS.toSeconds(mMilliseconds) % 60,
                mMilliseconds % 1000);
    }

    @Override
    public String toString() {
        return toBeaconString();
    }
}
