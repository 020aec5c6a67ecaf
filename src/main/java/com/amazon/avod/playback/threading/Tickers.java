package com.amazon.avod.playback.threading;

import android.os.SystemClock;

import com.google.common.base.Ticker;

import java.util.concurrent.TimeUnit;

/**
 * Utility to fetch instances of the {@code Ticker} interface for use with Google common cache, base etc.
 * Currently the android ticker is a convenient way to inject the elapsed real time source on Android.
 */
public class Tickers {

    // A {@link Ticker} that reads from the elapsed real time source.
    private static final Ticker ANDROID_TICKER = new Ticker() {
        @Override
        public long read() {
            // Elapsed realtime keeps counting through deep sleep and never jumps with wall-clock
            // changes. It has millisecond resolution, so reads advance in steps of 1,000,000 ns.
            return TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        }
    };

    private Tickers() { }

    /**
     * Fetch a ticker that depends upon android SystemClock.elapsedRealtime.
     *
     * @return a ticker that reads from the elapsed real time clock built into Android.
     */
    public static Ticker androidTicker() {
        return ANDROID_TICKER;
    }

    /**
     * Fetch a ticker that depends on java's standard system clock.
     *
     * @return the system ticker provided by Guava.
     */
    public static Ticker systemTicker() {
        // Guava's system ticker reads System.nanoTime.
        return Ticker.systemTicker();
    }

}
