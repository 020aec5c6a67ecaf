package com.amazon.weblab.mobile.metrics;

import com.amazon.client.metrics.thirdparty.MetricEvent;

/**
 * An instance of this class holds predefined information used to create and log the metrics, which are being
 * sent to the metrics service.
 * <p/>
 * This class wraps the implementation of the {@link MetricEvent} to restrict the caller from calling functions
 * that are not supported by {@link IMobileWeblabMetric} and to truncate the data being passed in as it is needed.
 */
public class MobileWeblabMetric implements IMobileWeblabMetric {

    /**
     * The maximum size for an error message value. Longer messages are truncated before being logged.
     */
    private static final int MAX_SIZE_EXTRA_MESSAGE = 400;

    /**
     * The wrapped event. It is set once by the constructor and is never null afterwards, so no
     * other method checks it.
     */
    private MetricEvent mMetricEvent;

    /**
     * Constructs {@link MobileWeblabMetric} instance.
     *
     * @param metricEvent {@link MetricEvent} needed which this class will expose. Cannot be null.
     * @throws IllegalArgumentException when {@code metricEvent} is null.
     */
    public MobileWeblabMetric(MetricEvent metricEvent) {
        // Every method below uses the event without a null check, so a null is rejected here
        // rather than failing on a later call.
        if (metricEvent == null) {
            throw new IllegalArgumentException("metricEvent cannot be null");
        }

        mMetricEvent = metricEvent;
    }

    /* (non-Javadoc)
      * @see com.amazon.weblab.mobile.metrics.IMobileWeblabMetric#getMetric()
      */
    @Override
    public MetricEvent getMetric() {
        // Returns the wrapped event itself. The record methods in MobileWeblabMetricsUtil hand it
        // to the metrics factory, so anything added through this wrapper is included.
        return mMetricEvent;
    }

    /* (non-Javadoc)
      * @see com.amazon.weblab.mobile.metrics.IMobileWeblabMetric#increment(java.lang.String, double)
      */
    @Override
    public void increment(String counter, double delta) {
        mMetricEvent.incrementCounter(counter, delta);
    }

    /* (non-Javadoc)
      * @see com.amazon.weblab.mobile.metrics.IMobileWeblabMetric#log(java.lang.String, int)
      */
    @Override
    public void log(String counter, int value) {
        mMetricEvent.addCounter(counter, value);
    }

    /* (non-Javadoc)
         * @see com.amazon.weblab.mobile.metrics.IMobileWeblabMetric#logError(java.lang.String, java.lang.String, int)
         */
    @Override
    public void logError(String counter, String errorMessage, int value) {
        // The counter is added before the message is handled, so it is logged whatever the message
        // holds.
        mMetricEvent.addCounter(counter, value);

        // A null message is stored as the text "null", so the string added below is never null.
        errorMessage = errorMessage == null ? "null" : errorMessage;

        /* truncating the error message value so that it does not cross 400 chars */
        if (errorMessage.length() > MAX_SIZE_EXTRA_MESSAGE) {
            // Keeps the first 400 UTF-16 code units. For example, a 1000-unit message keeps units
            // 0 to 399, and a 400-unit message is kept whole.
            errorMessage = errorMessage.substring(0, MAX_SIZE_EXTRA_MESSAGE);
        }

        // The key is fixed, so every error on this event uses the same "ErrorMessage" field.
        mMetricEvent.addString("ErrorMessage", errorMessage);
    }

    /* (non-Javadoc)
     * @see com.amazon.weblab.mobile.metrics.IMobileWeblabMetric#logTime(java.lang.String, double)
     */
    @Override
    public void logTime(String timerName, double elapsedTimeInMillis) {
        mMetricEvent.addTimer(timerName, elapsedTimeInMillis);
    }

    /* (non-Javadoc)
     * @see com.amazon.weblab.mobile.metrics.IMobileWeblabMetric#removeTimer(java.lang.String)
     */
    @Override
    public void removeTimer(String timerName) {
        mMetricEvent.removeTimer(timerName);
    }

    /* (non-Javadoc)
     * @see com.amazon.weblab.mobile.metrics.IMobileWeblabMetric#startTimer(java.lang.String)
     */
    @Override
    public void startTimer(String timerName) {
        mMetricEvent.startTimer(timerName);
    }

    /* (non-Javadoc)
     * @see com.amazon.weblab.mobile.metrics.IMobileWeblabMetric#stopTimer(java.lang.String)
     */
    @Override
    public void stopTimer(String timerName) {
        mMetricEvent.stopTimer(timerName);
    }
}
