/*
 * Forwards profiler trace begin and end events to android.os.Trace sections and ignores markers,
 * timers, counters and the stop event. Each begin opens a section named after the trace, and each
 * end closes the most recent open section on that thread, so begins and ends must arrive nested
 * and on the same thread.
 */
package com.amazon.avod.playback.perf.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.avod.playback.perf.CounterMetric;
import com.amazon.avod.playback.perf.Extra;
import com.amazon.avod.playback.perf.Marker;
import com.amazon.avod.playback.perf.TimerMetric;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interjects markers into Android Event Tracing.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SystraceReporter implements ProfilerListener {
    /**
     * Names are cut to 127 characters before being passed to beginSection; a 200-character name
     * keeps its first 127, and a 40-character name is passed whole.
     */
    private static final int MAX_TRACE_LENGTH = 127;

    /**
     * Only checks the API level; onProfilerStart logs a warning when this returns false but does
     * not stop later trace calls.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    @Override
    public void onProfilerStart() {
        if (!isSupported()) {
            Log.w("AmazonVideo.perf", "Android event tracing requires API version "
                    + Build.VERSION_CODES.JELLY_BEAN_MR2
                    + ". Current version: " + Build.VERSION.SDK_INT);
        }
    }

    @Override
    public void onProfilerStop(@Nullable final Context context) {
        // No-op
    }

    @Override
    public void onTraceBegin(@Nonnull final Trace trace) {
        final String traceName = trace.getName();
        android.os.Trace.beginSection(traceName.substring(0, Math.min(traceName.length(), MAX_TRACE_LENGTH)));
    }

    @Override
    public void onTraceEnd(@Nonnull final Trace trace) {
        // Closes the latest open section regardless of which trace is passed in.
        android.os.Trace.endSection();
    }

    @Override
    public void onMarker(@Nonnull final Marker marker, @Nullable final Extra extra) {
        // No-op
    }

    @Override
    public void onTimerMetric(@Nonnull final TimerMetric timer) {
        // No-op
    }

    @Override
    public void onCounterMetric(@Nonnull final CounterMetric counter) {
        // No-op
    }
}
