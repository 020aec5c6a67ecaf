// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.common;

/**
 * Creates metric events and records them.
 */
public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    MetricEvent createConcurrentMetricEvent(String program, String source);

    void record(MetricEvent event);

    void record(MetricEvent event, Priority priority);

    void record(MetricEvent event, Priority priority, Channel channel);

    /**
     * @return the id of the current metrics session
     */
    String getSessionID();
}
