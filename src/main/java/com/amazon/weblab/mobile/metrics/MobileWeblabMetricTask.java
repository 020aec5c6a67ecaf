package com.amazon.weblab.mobile.metrics;

import com.amazon.weblab.mobile.experimental.PlatformWeblabs;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A set of tasks that are used to report a metric event.
 * <p>
 * Each task creates an {@link IMobileWeblabMetric} instance through {@link MobileWeblabMetricsUtil},
 * fills it with the metric data and records it on the metrics executor.
 */
public class MobileWeblabMetricTask {

    /**
     * <p>
     * Increments the dynamic counter {@code metricName + attachment},
     * where attachment will be the current treatment of the DCM_INTERVAL weblab.
     * </p>
     * <p>
     * Note: the counter is recorded periodically by the periodic metric reporter.
     * </p>
     *
     * @param metricName the name of the dynamic counter.
     * @param weblabClientIdentifier a unique identifier to identify which package is logging.
     * @param delta the amount to increment the counter
     */
    public static void incrementPeriodicMetric(final String metricName,
            final String weblabClientIdentifier, final double delta) {
        // The instance is cached per client identifier and metric name. Repeated calls therefore
        // add to one tracked event instead of creating a new one each time. This runs on the
        // calling thread, not on the metrics executor.
        IMobileWeblabMetric mobileWeblabMetric = MobileWeblabMetricsUtil.getPeriodicMobileWeblabMetric(
                weblabClientIdentifier, metricName);
        // The counter name gets the current DCM_INTERVAL treatment appended. For example, "Foo_"
        // with treatment "T1" becomes "Foo_T1". The cached event is keyed without the treatment,
        // so all treatments share one event.
        mobileWeblabMetric.increment(
                metricName
                + PlatformWeblabsGlobalState.getWeblabTreatment(PlatformWeblabs.DCM_INTERVAL).getTreatment(), delta);
    }

    /**
     * Logs the given errorMessage and then log a counter with the given metricName
     * and counter value {@code 1}.
     *
     * @param metricName The name of this notification in a particular library
     * context.
     * @param errorMessage The error message.
     * @param weblabClientIdentifier The identifier that distinguishes the name of
     * the client using the {@link MobileWeblabClientBase} instance.
     */
    public static Future<Void> logErrorMetric(final String metricName,
            final String errorMessage, final String weblabClientIdentifier) {
        // Delegates with a counter value of 1.
        return logErrorMetric(metricName, errorMessage, weblabClientIdentifier, 1);
    }

    /**
     * Logs the given errorMessage and then logs a counter with the given metricName
     * and counter value.
     *
     * @param metricName The name of this notification in a particular library
     * context.
     * @param errorMessage The error message.
     * @param weblabClientIdentifier The identifier that distinguishes the name of
     * the client using the {@link MobileWeblabClientBase} instance.
     * @param value The value of the counter.
     */
    public static Future<Void> logErrorMetric(final String metricName,
            final String errorMessage, final String weblabClientIdentifier,
            final int value) {
        // All tasks go to the single shared metrics executor, so the caller never waits for event
        // creation or recording.
        final ExecutorService executor = MobileWeblabMetricExecutor.getInstance().getExecutorService();
        // Exceptions thrown inside call(), such as a null or empty identifier, are held in the
        // returned Future and are not thrown to the caller.
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The event is filled before it is recorded. The record call must stay last, or
                // the data would be missing from what is sent.
                IMobileWeblabMetric metric = MobileWeblabMetricsUtil.createMobileWeblabMetric(weblabClientIdentifier);
                metric.logError(metricName, errorMessage, value);
                MobileWeblabMetricsUtil.recordMobileWeblabMetric(metric);
                return null;
            }
        });
    }

    /**
     * Logs the counter with the given metricName and counter value.
     * <p>
     * Record this metric at HIGH Priority and NON-ANONYMOUS Channel in metrics
     * service.
     *
     * @param metricName The name of this notification in a particular library
     * context.
     * @param weblabClientIdentifier The identifier that distinguishes the name of
     * the client using the {@link MobileWeblabClientBase} instance.
     * @param value The value of the counter.
     */
    public static Future<Void> logHighPriorityMetric(final String metricName,
            final String weblabClientIdentifier, final int value) {
        final ExecutorService executor = MobileWeblabMetricExecutor.getInstance().getExecutorService();
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                IMobileWeblabMetric metric = MobileWeblabMetricsUtil.createMobileWeblabMetric(weblabClientIdentifier);
                metric.log(metricName, value);
                // Same steps as the plain counter, but recorded with HIGH priority on the
                // NON_ANONYMOUS channel.
                MobileWeblabMetricsUtil.recordHighPriorityMobileWeblabMetric(metric);
                return null;
            }
        });
    }

    /**
     * Logs the counter with the given metricName and counter value = {@code 1}.
     *
     * @param metricName The name of this notification in a particular library
     * context.
     * @param weblabClientIdentifier The identifier that distinguishes the name of
     * the client using the {@link MobileWeblabClientBase} instance.
     */
    public static Future<Void> logMetric(final String metricName, final String weblabClientIdentifier) {
        // Only these two exact names, trailing underscore included, get the treatment suffix. A
        // null name matches neither and is logged unchanged.
        if ("WeblabClientBaseGetWeblabSuccess_".equals(metricName)
                || "WeblabBaseRecordTriggerOverriden_".equals(metricName)) {
            // The treatment is read on the calling thread when this method runs, not when the task
            // later executes.
            return logMetric(metricName + PlatformWeblabsGlobalState.getWeblabTreatment(PlatformWeblabs.DCM_INTERVAL)
                    .getTreatment(), weblabClientIdentifier, 1);
        }
        // All other names are logged as given, with a value of 1.
        return logMetric(metricName, weblabClientIdentifier, 1);
    }

    /**
     * Logs the counter with the given metricName and counter value.
     *
     * @param metricName The name of this notification in a particular library
     * context.
     * @param weblabClientIdentifier The identifier that distinguishes the name of
     * the client using the {@link MobileWeblabClientBase} instance.
     * @param value The value of the counter.
     */
    public static Future<Void> logMetric(final String metricName,
            final String weblabClientIdentifier, final int value) {
        final ExecutorService executor = MobileWeblabMetricExecutor.getInstance().getExecutorService();
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Validation and context lookup happen on the executor thread, inside the task.
                IMobileWeblabMetric metric = MobileWeblabMetricsUtil.createMobileWeblabMetric(weblabClientIdentifier);
                metric.log(metricName, value);
                MobileWeblabMetricsUtil.recordMobileWeblabMetric(metric);
                return null;
            }
        });
    }

    /**
     * Adds the given timerValue to the timerName and then logs it to Metrics.
     *
     * @param timerName The name of this notification in a particular library
     * context.
     * @param timerValue The value of the timer in milliseconds.
     * @param weblabClientIdentifier The identifier that distinguishes the name of
     * the client using the {@link MobileWeblabClientBase} instance.
     */
    public static Future<Void> logTimerMetric(final String timerName, final double timerValue,
            final String weblabClientIdentifier) {
        final ExecutorService executor = MobileWeblabMetricExecutor.getInstance().getExecutorService();
        return executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The timer value is passed through unchanged, in milliseconds.
                IMobileWeblabMetric metric = MobileWeblabMetricsUtil.createMobileWeblabMetric(weblabClientIdentifier);
                metric.logTime(timerName, timerValue);
                MobileWeblabMetricsUtil.recordMobileWeblabMetric(metric);
                return null;
            }
        });
    }
}
