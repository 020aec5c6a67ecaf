package com.amazon.identity.platform.metric;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

/**
 * Offers a way to batch records into a {@link MetricEvent}.
 */
class ConcurrentMetricsRecorder implements MetricsRecorder {

    private static final String TAG = ConcurrentMetricsRecorder.class.getName();
    private final MetricEvent metricEvent;
    private final MetricsFactory metricsFactory;

    /**
     * This shared concurrent event backs addCounter, incrementCounter, startTimer and flush.
     * recordTimer and recordCounters never touch it.
     */
    ConcurrentMetricsRecorder(final Context context, final String className, final String source) {
        this.metricsFactory = AndroidMetricsFactoryImpl.getInstance(context);
        this.metricEvent = metricsFactory.createConcurrentMetricEvent(className, source);
    }

    private MetricEvent createEvent(final String className, final String source) {
        return metricsFactory.createMetricEvent(className, source);
    }

    /**
     * a one time recording
     */
    @Override
    public void recordTimer(final String className, final String source, final long duration) {
        // A fresh event is sent right away, so this timer is never mixed into the batched event.
        // The timer is named after source.
        final MetricEvent metricEvent = createEvent(className, source);
        metricEvent.addTimer(source, duration);
        metricsFactory.record(metricEvent);
    }

    @Override
    public void recordCounters(final String className, final String source, final String... counters) {
        final MetricEvent metricEvent = createEvent(className, source);
        // An empty list still records an event with no counters. A null array throws here.
        for (final String counter: counters) {
            metricEvent.incrementCounter(counter, 1.0);
        }
        metricsFactory.record(metricEvent);
    }

    /**
     * Adds a counter to this recorder
     * @param label counter label
     * @param counterDataPointNames data points, each added as a "label:name" counter
     */
    @Override
    public void addCounter(final String label, final String... counterDataPointNames) {
        // The bare label is always counted, even when no data points are given or the array is
        // null.
        metricEvent.addCounter(label, 1.0);
        if (counterDataPointNames != null) {
            for (final String counterDataPointName: counterDataPointNames) {
                // For example, label "login" and name "ok" give a counter "login:ok".
                metricEvent.addCounter(label + ":" + counterDataPointName, 1.0);
            }
        }
    }

    /**
     * Adds one to a counter with label.
     * @param label counter label
     */
    @Override
    public void incrementCounterByOne(final String label) {
        metricEvent.incrementCounter(label, 1.0);
    }

    @Override
    public MetricsTimer startTimer(final String label) {
        return new MetricEventTimer(metricEvent, label);
    }

    @Override
    public void flush() {
        // The event must be recorded before it is cleared. Clearing first would record an empty
        // event.
        metricsFactory.record(metricEvent);
        metricEvent.clear();
    }

    /**
     * Increments a counter with a label by the given value, rounded to one decimal place.
     * @param label counter label
     * @param counterValue value to add
     */
    @Override
    public void incrementCounter(final String label, final double counterValue) {
        // For example, 0.26 becomes round(2.6) / 10 = 0.3, and 0.04 becomes 0.0.
        metricEvent.incrementCounter(label, Math.round(counterValue * 10.0) / 10.0);
    }
}
