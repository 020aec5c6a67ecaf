package com.amazon.avod.qos.internal;

/**
 * Reports that the device is low on memory.
 */
public interface LowMemoryReporter {
    void reportLowMemory();
}
