/*
 * Writes profiler events to logcat at info level under one tag: metrics through their toString,
 * markers with their extras, and start and stop notices. Trace begin and end are ignored.
 */
package com.amazon.avod.perf.internal;

import android.content.Context;
import android.util.Log;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * Saves information to logcat.
 */
public final class LogcatReporter implements ProfilerListener {
    private static final String TAG = "AmazonVideo.profiler";

    @Override
    public void onCounterMetric(final CounterMetric metric) {
        Log.i(TAG, metric.toString());
    }

    @Override
    public void onMarker(final Marker marker, final Extra extra) {
        Log.i(TAG, String.format("%s %s", marker, extra));
    }

    @Override
    public void onProfilerStart() {
        Log.i(TAG, "Profiler starting...");
    }

    @Override
    public void onProfilerStop(@Nullable final Context context) {
        Log.i(TAG, "Profiler stopped.");
    }

    @Override
    public void onTimerMetric(final TimerMetric metric) {
        // For a StopwatchTimerMetric this prints name, types and duration, and the duration reads
        // -1 if stop() never ran.
        Log.i(TAG, metric.toString());
    }

    @Override
    public void onTraceBegin(final Trace trace) {
    }

    @Override
    public void onTraceEnd(final Trace trace) {
    }
}
