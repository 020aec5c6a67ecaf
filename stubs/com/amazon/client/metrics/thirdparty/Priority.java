// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.thirdparty;

/**
 * Priority with which a metric event is recorded.
 */
public enum Priority {
    NORMAL,
    HIGH,
    CRITICAL
}
