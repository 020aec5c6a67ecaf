package com.amazon.avod.perf.internal;

import android.content.Context;
import android.util.Log;

import com.amazon.avod.metrics.DcmCleanServiceMetricsCollector;
import com.amazon.avod.perf.CounterMetric;
import com.amazon.avod.perf.Extra;
import com.amazon.avod.perf.Marker;
import com.amazon.avod.perf.MetricPriority;
import com.amazon.avod.perf.TimerMetric;

import javax.annotation.Nullable;

/**
 * Publishes CounterMetrics and TimerMetrics recorded by Profiler to DCM.
 */
public final class DCMReporter implements ProfilerListener {
    /**
     * Each metric is published once for every entry in its type list, always under the same name.
     */
    private final DcmCleanServiceMetricsCollector mMetricsCollector;

    /**
     * Parameterized constructor.
     * @param metricsCollector implementation of DcmCleanServiceMetricsCollector to use to publish data.
     */
    public DCMReporter(final DcmCleanServiceMetricsCollector metricsCollector) {
        mMetricsCollector = metricsCollector;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCounterMetric(final CounterMetric metric) {
        final String name = metric.getName();
        final long count = metric.getIncrementValue();
        final MetricPriority priority = metric.getPriority();

        // An empty type list publishes nothing. Example: types ["A","B"] with increment 3 record
        // two counters of 3 each.
        for (final String type : metric.getTypeList()) {
            mMetricsCollector.recordCounter(name, type, count, priority);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMarker(final Marker marker, final Extra extra) {
        // Dcm has no use for markers
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfilerStart() {
        // Dcm needs no initialization on profiler start
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfilerStop(@Nullable final Context context) {
        // Dcm needs no processing on profiler stop
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTimerMetric(final TimerMetric metric) {
        // A StopwatchTimerMetric that was never stopped throws here, before the check below is
        // reached.
        final long durationMillis = metric.getDurationMillis();
        final String name = metric.getName();

        // Negative durations are logged and dropped rather than published.
        if (durationMillis < 0) {
            Log.w("Profiler", String.format("Not recording metric. Duration %s < 0: %s", durationMillis, metric));
            return;
        }

        // Timers are fanned out per type in the same way as counters.
        for (final String type : metric.getTypeList()) {
            mMetricsCollector.recordTimer(name, type, durationMillis);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTraceBegin(final Trace trace) {
        // DCM has no use for traces
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTraceEnd(final Trace trace) {
        // DCM has no use for traces
    }
}
