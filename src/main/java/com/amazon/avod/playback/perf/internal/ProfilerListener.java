package com.amazon.avod.playback.perf.internal;

import android.content.Context;
import com.amazon.avod.playback.perf.CounterMetric;
import com.amazon.avod.playback.perf.Extra;
import com.amazon.avod.playback.perf.Marker;
import com.amazon.avod.playback.perf.TimerMetric;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Told by the {@link com.amazon.avod.playback.perf.Profiler} of what it records: start and stop, traces, markers and metrics.
 */
public interface ProfilerListener {
    void onCounterMetric(@Nonnull CounterMetric counter);

    void onMarker(@Nonnull Marker marker, @Nullable Extra extra);

    void onProfilerStart();

    void onProfilerStop(@Nullable Context context);

    void onTimerMetric(@Nonnull TimerMetric timer);

    void onTraceBegin(@Nonnull Trace trace);

    void onTraceEnd(@Nonnull Trace trace);
}
