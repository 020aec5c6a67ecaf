package com.amazon.avod.perf.internal;

import android.content.Context;

import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.TimerMetric;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ProfilerListener} for unit tests ({@link com.amazon.avod.perf.Profiler#initializeForTesting}):
 * it ignores every callback, and a test overrides the callbacks it wants to observe.
 */
@VisibleForTesting
public class VisibleProfilerListener implements ProfilerListener {
    @Override
    public void onProfilerStart() {
        // Nothing to observe unless overridden.
    }

    @Override
    public void onProfilerStop(@Nullable final Context context) {
        // Nothing to observe unless overridden.
    }

    @Override
    public void onTraceBegin(@Nonnull final Trace trace) {
        // Nothing to observe unless overridden.
    }

    @Override
    public void onTraceEnd(@Nonnull final Trace trace) {
        // Nothing to observe unless overridden.
    }

    @Override
    public void onMarker(@Nonnull final Marker marker, @Nullable final Extra extra) {
        // Nothing to observe unless overridden.
    }

    @Override
    public void onTimerMetric(@Nonnull final TimerMetric timerMetric) {
        // Nothing to observe unless overridden.
    }

    @Override
    public void onCounterMetric(@Nonnull final CounterMetric counterMetric) {
        // Nothing to observe unless overridden.
    }
}
