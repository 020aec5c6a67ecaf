/*
 * Writes every counter, timer and marker event, plus profiler start and stop, to Logcat at info
 * level; trace begin and end events are ignored.
 */
package com.amazon.avod.playback.perf.internal;

import android.content.Context;
import android.util.Log;

import com.amazon.avod.playback.perf.CounterMetric;
import com.amazon.avod.playback.perf.Extra;
import com.amazon.avod.playback.perf.Marker;
import com.amazon.avod.playback.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * Profiler listener that logs all logging points to the Logcat.
 * <p>
 * Can get very verbose.
 */
public final class LogcatReporter implements ProfilerListener {

    /**
     * Every line uses this tag, so the profiler output can be filtered from other Logcat output.
     */
    private static final String TAG = "AmazonVideo.profiler";

    @Override
    public void onCounterMetric(final CounterMetric metric) {
        Log.i(TAG, metric.toString());
    }

    @Override
    public void onMarker(final Marker marker, final Extra extra) {
        // Joins the marker and extra with a space using their string forms; a null extra prints as
        // null.
        Log.i(TAG, String.format("%s %s", marker, extra));
    }

    @Override
    public void onProfilerStart() {
        Log.i(TAG, "Profiler starting...");
    }

    @Override
    public void onProfilerStop(final @Nullable Context context) {
        Log.i(TAG, "Profiler stopped.");
    }

    @Override
    public void onTimerMetric(final TimerMetric metric) {
        Log.i(TAG, metric.toString());
    }

    @Override
    public void onTraceBegin(final Trace trace) {
            // not interested ATM
    }

    @Override
    public void onTraceEnd(final Trace trace) {
            // not interested ATM
    }
}
