package com.amazon.avod.media.playback.pipeline;

import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A non-thread-safe timer that can be used to conditionally log operation durations.
 */
@NotThreadSafe
public class ConditionalLoggingTimer {
    private final Stopwatch mStopwatch;
    @Nullable
    private String mTag;

    private ConditionalLoggingTimer()
    {
        this.mStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker());
        this.mTag = null;
    }

    public static ConditionalLoggingTimer create() {
        return new ConditionalLoggingTimer();
    }

    public void setTag(@Nullable final String tag) {
        mTag = tag;
    }

    public void start()
    {
        if (mStopwatch.isRunning()) {
            mStopwatch.stop();
        }
        // A second start discards any earlier measurement and times from now, so restarting never
        // throws.
        mStopwatch.reset().start();
    }


    /**
     * Uses the unit overload, so the duration is always logged with no threshold.
     */
    public void stop(@Nonnull final String traceName) {
        stop(traceName, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop the stopwatch if was started, and logs the operation trace with the elapsed duration in ms if it exceeded
     * the thresholdInMs given.
     *
     * @param traceName the phase to stop timing
     * @param thresholdInMs the maximum expected duration of the operation. If the duration is exceeded it logs the
     *                      elapsed but if not, it skips logging.
     */
    public void stop(@Nonnull final String traceName, final long thresholdInMs) {
        stop(traceName, thresholdInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Stop the stopwatch if was started, and logs the operation trace with the elapsed duration in the given
     * unit if it exceeded the thresholdDuration given.
     *
     * @param traceName the phase to stop timing
     * @param thresholdDuration the maximum expected duration of the operation. If the duration is exceeded it logs
     *                          the elapsed but if not, it skips logging.
     * @param unit for the threshold and the elapsed duration
     */
    public void stop(@Nonnull final String traceName, final long thresholdDuration, final TimeUnit unit) {
        // Stopping a timer that was never started, or is already stopped, does nothing and logs
        // nothing.
        if (mStopwatch.isRunning()) {
            final long elapsed = mStopwatch.stop().elapsed(unit);

            // Only strictly longer runs are logged. Elapsed is truncated to the unit, so 1999 µs
            // in MILLISECONDS reads as 1 and does not exceed a threshold of 1.
            if (elapsed > thresholdDuration) {
                // A null traceName throws only when logging happens, after the stopwatch has
                // already been stopped.
                DLog.logf("Operation %s exceeded threshold (expected %s, actual %s, unit %s, tag %s)",
                        Preconditions.checkNotNull(traceName, "traceName"), thresholdDuration, elapsed,
                        unit, mTag);
            }
        }
    }

    /**
     * Stop the stopwatch if was started, and logs the operation trace with the elapsed duration in the given
     * unit.
     *
     * @param traceName the phase to stop timing
     * @param unit for the elapsed duration to log
     */
    public void stop(@Nonnull final String traceName, @Nonnull final TimeUnit unit) {
        if (mStopwatch.isRunning()) {
            final long elapsed = mStopwatch.stop().elapsed(unit);

            // Logs on every stop of a running timer.
            DLog.logf("Operation %s took duration %s (unit %s, tag %s)",
                    Preconditions.checkNotNull(traceName, "traceName"), elapsed, unit, mTag);

        }
    }
}
