// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.common;

/**
 * A named set of data points (counters, timers, strings) recorded together.
 */
public interface MetricEvent {
    String getProgram();

    String getSource();

    void addCounter(String name, double value);

    void incrementCounter(String name, double delta);

    void addTimer(String name, double millis);

    void removeTimer(String name);

    void startTimer(String name);

    void stopTimer(String name);

    void addString(String name, String value);

    void clear();

    /**
     * @return true if no data point was added since creation or the last clear
     */
    boolean isEmpty();
}
