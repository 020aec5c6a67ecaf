// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics;

import com.amazon.client.metrics.common.DataPointMetricEvent;

/**
 * A metrics factory for code that must not record metrics: its events work, recording drops them.
 */
public class NullMetricsFactory implements MetricsFactory {
    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return new DataPointMetricEvent(program, source, false);
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(final String program, final String source) {
        return new DataPointMetricEvent(program, source, true);
    }

    @Override
    public void record(final MetricEvent event) {
        // Dropped by design.
    }
}
