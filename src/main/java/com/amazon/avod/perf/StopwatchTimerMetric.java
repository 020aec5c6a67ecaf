/*
 * Times one interval for a named metric. start() creates a running Guava Stopwatch and records the
 * start time from SystemClock.elapsedRealtime(); stop() reads the elapsed milliseconds into
 * mDurationMillis; the getters then report that duration with the name and type list. stop()
 * requires a prior start(), and getDurationMillis() requires a prior stop().
 */
package com.amazon.avod.perf;

import android.os.SystemClock;

import com.amazon.avod.playback.threading.Tickers;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A {@link TimerMetric} based on {@link Stopwatch}.
 */
public class StopwatchTimerMetric implements TimerMetric {
    private final String mMetricName;
    private final ImmutableList<String> mTypeList;

    /**
     * -1 marks "not yet stopped": getDurationMillis() rejects any negative value, and toString()
     * shows -1 until stop() runs.
     */
    private long mDurationMillis = -1;
    private long mStartTimeMillis;
    private Stopwatch mStopwatch;

    public StopwatchTimerMetric(@Nonnull final String name) {
        this(name, SimpleTimerMetric.DEFAULT_TYPE_LIST);
    }

    public StopwatchTimerMetric(@Nonnull final String name, @Nonnull final ImmutableList<String> typeList) {
        mMetricName = Preconditions.checkNotNull(name, "name");
        mTypeList = Preconditions.checkNotNull(typeList, "typeList");
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public long getDurationMillis() {
        com.google.common.base.Preconditions.checkState(mDurationMillis >= 0, "Stopwatch not stopped");
        return mDurationMillis;
    }

    /**
     *{@inheritDoc}
     */
    @Nonnull
    @Override
    public String getName() {
        return mMetricName;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public long getStartTimeMillis() {
        return mStartTimeMillis;
    }

    /**
     *{@inheritDoc}
     */
    @Nonnull
    @Override
    public ImmutableList<String> getTypeList() {
        return mTypeList;
    }

    /**
     * Starts this timer. This timer cannot continue if stopped.
     */
    public void start() {
        // Calling start() again replaces the stopwatch, so timing restarts from that call.
        mStopwatch = Stopwatch.createStarted(Tickers.androidTicker());
        // The start time is read separately from the stopwatch ticker, as milliseconds since boot.
        mStartTimeMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Stops this timer.
     */
    public void stop() {
        com.google.common.base.Preconditions.checkState(mStopwatch != null, "Stopwatch not started");
        // This only reads the stopwatch and does not halt it, so a later stop() records a longer
        // duration from the same start.
        mDurationMillis = mStopwatch.elapsed(TimeUnit.MILLISECONDS);
    }

    /**
     *{@inheritDoc}
     */
    @Override
    public String toString() {
        return String.format("Metric[name=%s, type=%s, duration=%s]", mMetricName, mTypeList, mDurationMillis);
    }
}
