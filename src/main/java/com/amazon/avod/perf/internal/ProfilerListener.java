package com.amazon.avod.perf.internal;

import android.content.Context;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Receives what the {@link com.amazon.avod.perf.Profiler} records: traces, markers and metrics,
 * and the start and stop of a recording.
 */
public interface ProfilerListener {
    /**
     * A recording started.
     */
    void onProfilerStart();

    /**
     * A recording stopped; listeners that buffer write out what they hold.
     *
     * @param context a context to write with, if one is at hand
     */
    void onProfilerStop(@Nullable Context context);

    void onTraceBegin(@Nonnull Trace trace);

    void onTraceEnd(@Nonnull Trace trace);

    /**
     * @param extra the extra the marker was triggered with, if any
     */
    void onMarker(@Nonnull Marker marker, @Nullable Extra extra);

    void onTimerMetric(@Nonnull TimerMetric timerMetric);

    void onCounterMetric(@Nonnull CounterMetric counterMetric);
}
