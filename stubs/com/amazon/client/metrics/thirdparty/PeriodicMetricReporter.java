// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.thirdparty;

import java.util.concurrent.TimeUnit;

/**
 * Records its metric events through a metrics factory once every period, then starts them afresh.
 */
public interface PeriodicMetricReporter {
    /**
     * @return the reporter's own event, recorded every period
     */
    MetricEvent getMetricEvent();

    /**
     * @return a new event that is recorded every period along with the reporter's own
     */
    MetricEvent createTrackedMetricEvent(String program, String source);

    void startRecordingPeriodically(long period, TimeUnit unit);

    void shutdown();
}
