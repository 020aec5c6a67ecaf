/*
 * Implements every ProfilerListener callback with an empty body, so it can be registered wherever
 * a listener is required without recording or forwarding anything. It keeps no state, so a single
 * instance can receive any sequence of calls.
 */
package com.amazon.avod.playback.perf.internal;

import android.content.Context;

import com.amazon.avod.playback.perf.CounterMetric;
import com.amazon.avod.playback.perf.Extra;
import com.amazon.avod.playback.perf.Marker;
import com.amazon.avod.playback.perf.TimerMetric;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * No-op implementation of {@link ProfilerListener} that is intended for unit testing.
 */
@VisibleForTesting
public class VisibleProfilerListener implements ProfilerListener {
    /**
     * The class is public and not final, so a test can subclass it and override only the callbacks
     * it needs to observe.
     */
    @Override
    public void onProfilerStart() {
        // No-op
    }

    @Override
    public void onProfilerStop(@Nullable final Context context) {
        // No-op
    }

    @Override
    public void onTraceBegin(@Nonnull final Trace trace) {
        // No-op
    }

    @Override
    public void onTraceEnd(@Nonnull final Trace trace) {
        // No-op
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
