package com.amazon.avod.perf.internal;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * Prepares and sends traces to the Android Systrace
 */
// beginSection was added in 18
@TargetApi(18)
public class SystraceReporter implements ProfilerListener {

    /**
     * android.os.Trace.beginSection rejects names longer than 127 characters, so longer trace
     * names are truncated rather than passed through.
     */
    private static final int MAX_TRACE_LENGTH = 127;

    /** Gets whether or not the current platform supports the use of Android's native tracing. */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 18;
    }

    @Override
    public void onCounterMetric(final CounterMetric metric) { }

    @Override
    public void onMarker(Marker marker, Extra extra) { }

    @Override
    public void onProfilerStart() {
        // Logged each time the profiler starts on a platform without tracing support.
        if (!isSupported()) {
            Log.w("AmazonVideo.perf", "Android event tracing requires API version 18. Current version: " + Build.VERSION.SDK_INT);
        }
    }

    @Override
    public void onProfilerStop(@Nullable final Context context) { }

    @Override
    public void onTimerMetric(final TimerMetric metric) { }

    @Override
    public void onTraceBegin(final Trace trace) {
        final String name = trace.getName();

        // Section names are truncated to at most 127 characters.
        android.os.Trace.beginSection(name.substring(0, Math.min(name.length(), MAX_TRACE_LENGTH)));
    }

    @Override
    public void onTraceEnd(final Trace trace) {
        // Closes the most recent beginSection on the calling thread, so each trace's begin and end
        // must run on the same thread, in nested order.
        android.os.Trace.endSection();
    }

}
