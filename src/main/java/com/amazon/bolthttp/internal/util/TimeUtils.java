package com.amazon.bolthttp.internal.util;

import android.os.SystemClock;

import javax.annotation.Nonnegative;

/**
 * Time helpers of the HTTP client: a monotonic clock and sleeping.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * @return milliseconds of a monotonic clock (since boot, counting deep sleep)
     */
    public static long getTimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Sleeps for the given time; returns at once for 0.
     */
    public static void sleep(@Nonnegative final long millis) throws InterruptedException {
        if (millis > 0L) {
            Thread.sleep(millis);
        }
    }
}
