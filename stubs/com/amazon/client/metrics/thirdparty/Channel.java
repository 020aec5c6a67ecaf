// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.thirdparty;

/**
 * Whether a recorded metric event may be tied to the customer.
 */
public enum Channel {
    ANONYMOUS,
    NON_ANONYMOUS
}
