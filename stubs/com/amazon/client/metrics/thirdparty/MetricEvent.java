// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.thirdparty;

/**
 * A named set of data points (counters, timers, strings) recorded together.
 */
public interface MetricEvent extends com.amazon.client.metrics.common.MetricEvent {
}
