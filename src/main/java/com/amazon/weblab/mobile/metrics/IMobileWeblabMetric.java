package com.amazon.weblab.mobile.metrics;

/**
 * A metric of the weblab library: counters, timers and errors recorded on one metric event.
 */
public interface IMobileWeblabMetric {
    /**
     * @return the underlying metric event
     */
    Object getMetric();

    void increment(String counter, double delta);

    void log(String counter, int value);

    void logError(String counter, String errorMessage, int value);

    void logTime(String timerName, double elapsedTimeInMillis);

    void removeTimer(String timerName);

    void startTimer(String timerName);

    void stopTimer(String timerName);
}
