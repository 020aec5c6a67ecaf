package com.amazon.asxr.positano.metrics;

import com.amazon.client.metrics.common.Channel;
import com.amazon.client.metrics.common.MetricEvent;
import com.amazon.client.metrics.common.MetricsFactory;
import com.amazon.client.metrics.common.Priority;

import java.util.Objects;

/**
 * This class is leveraged for recording counter and timer metrics throughout the app.
 */
public class PositanoMetricsHelper {

    private static final long DEFAULT_COUNTER_INCREMENT = 1L;
    private MetricsFactory metricsFactory;
    private String marketplaceId;

    /**
     * The factory and marketplace are fixed at construction. Instances are made only through
     * create, which PositanoMetricsFactory uses.
     */
    private PositanoMetricsHelper(final MetricsFactory metricsFactory, String marketplaceId) {
        this.metricsFactory = metricsFactory;
        this.marketplaceId = marketplaceId;
    }

    static PositanoMetricsHelper create(final MetricsFactory metricsFactory, String marketplaceId) {
        return new PositanoMetricsHelper(metricsFactory, marketplaceId);
    }

    /**
     * The marketplace is part of the program name, so the same method and counter are reported
     * separately per marketplace. For example, the default gives
     * "PositanoAndroidClient_US_MARKET_PLACE_DEFAULT".
     */
    private String getApplicationNameWithMarketplace() {
        return "PositanoAndroidClient_" + this.marketplaceId;
    }

    /**
     * Each call creates and records its own event holding a single counter, so nothing is batched
     * across calls. Every event goes out on the anonymous channel.
     */
    private void recordCounterImpl(String methodName, String counterName, long incrementValue, Priority priority) {
        MetricEvent metricEvent = this.metricsFactory.createMetricEvent(getApplicationNameWithMarketplace(), methodName);
        metricEvent.incrementCounter(counterName, incrementValue);
        this.metricsFactory.record(metricEvent, priority, Channel.ANONYMOUS);
    }

    /**
     * Works like recordCounterImpl but adds a timer. The value is passed through unchanged, in
     * whatever unit the caller uses.
     */
    private void recordTimerImpl(String methodName, String timerName, long timerValue, Priority priority) {
        MetricEvent metricEvent = metricsFactory.createMetricEvent(getApplicationNameWithMarketplace(), methodName);
        metricEvent.addTimer(timerName, timerValue);
        this.metricsFactory.record(metricEvent, priority, Channel.ANONYMOUS);
    }

    /**
     * Increments the provided counter by 1.
     * @param methodName unique name of method from which this method is invoked.
     * @param counterName name of the counter to be recorded
     */
    public void recordCounter(String methodName, String counterName) {
        // A null name fails here with a NullPointerException before any event is created.
        Objects.requireNonNull(methodName);
        Objects.requireNonNull(counterName);
        recordCounterImpl(methodName, counterName, DEFAULT_COUNTER_INCREMENT, Priority.NORMAL);
    }

    /**
     * Increments the provided counter by incrementValue.
     * @param methodName unique name of method from which this method is invoked.
     * @param incrementValue the value by which the counter is incremented.
     */
    public void recordCounter(String methodName, String counterName, long incrementValue) {
        // incrementValue is not range-checked, so zero or negative values reach the event as
        // given.
        Objects.requireNonNull(methodName);
        Objects.requireNonNull(counterName);
        recordCounterImpl(methodName, counterName, incrementValue, Priority.NORMAL);
    }

    /**
     * Increments the provided counter by 1 with a HIGH priority.
     * @param methodName unique name of method from which this method is invoked.
     * @param counterName name of the counter to be recorded
     */
    public void recordCounterHighPriority(String methodName, String counterName) {
        Objects.requireNonNull(methodName);
        Objects.requireNonNull(counterName);
        recordCounterImpl(methodName, counterName, DEFAULT_COUNTER_INCREMENT, Priority.HIGH);
    }

    /**
     * Increments the provided counter by incrementValue with a HIGH priority.
     * @param methodName unique name of method from which this method is invoked.
     * @param incrementValue the value by which the counter is incremented.
     */
    public void recordCounterHighPriority(String methodName, String counterName, long incrementValue) {
        Objects.requireNonNull(methodName);
        Objects.requireNonNull(counterName);
        recordCounterImpl(methodName, counterName, incrementValue, Priority.HIGH);
    }

    /**
     * Records the timer value with the given timerName.
     * @param methodName unique name of method from which this method is invoked.
     * @param timerName name of the timer
     * @param timerValue the value provided for this timer
     */
    public void recordTimerHighPriority(String methodName, String timerName, long timerValue) {
        // Timers are always recorded with HIGH priority; there is no NORMAL-priority timer method.
        Objects.requireNonNull(methodName);
        Objects.requireNonNull(timerName);
        recordTimerImpl(methodName, timerName, timerValue, Priority.HIGH);
    }
}
