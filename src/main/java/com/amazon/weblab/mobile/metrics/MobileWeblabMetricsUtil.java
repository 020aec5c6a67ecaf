package com.amazon.weblab.mobile.metrics;

import android.content.Context;

import com.amazon.client.metrics.thirdparty.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.thirdparty.Channel;
import com.amazon.client.metrics.thirdparty.MetricEvent;
import com.amazon.client.metrics.thirdparty.MetricsFactory;
import com.amazon.client.metrics.thirdparty.PeriodicMetricReporter;
import com.amazon.client.metrics.thirdparty.PeriodicMetricReporterImpl;
import com.amazon.client.metrics.thirdparty.Priority;
import com.amazon.weblab.mobile.experimental.PlatformWeblabsGlobalState;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * This is a utility class that will be used internally to create and record a {@link MetricEvent}.
 * <p/>
 * It also acts as a gateway for the metric library to get the information it needs to create metric event, like
 * {@link Context}, {@link MetricsFactory}, {@link MetricEvent}, etc.
 * <p/>
 * Note that the context needed by the library is obtained when the metrics factory is used
 * for the first time.
 */
public class MobileWeblabMetricsUtil {

    /**
     * The name of the library the client will be a part of.
     */
    private static final String LIBRARY_NAME = "MobileWeblabAndroidClient";
    /**
     * Filled lazily from ApplicationContextHolder on first use. Once set, it is never replaced.
     */
    private static Context mApplicationContext;
    /**
     * One reporter is shared by all clients. It is created and started only under the class lock
     * in getPeriodicMetricReporter.
     */
    private static PeriodicMetricReporter mPeriodicMetricReporter;

    /**
     * Keys are identifier + ":" + metricName, for example "Client:Foo_". Entries are never removed
     * here, so each key maps to one instance for the life of the process.
     */
    private static ConcurrentMap<String, IMobileWeblabMetric> periodicMetricEvents =
            new ConcurrentHashMap<String, IMobileWeblabMetric>();

    /**
     * Creates the {@link IMobileWeblabMetric} instance that holds predefined information used to log the metric
     * into the metrics service.
     *
     * @param weblabClientIdentifier The identifier that distinguishes the name of the client using the
     * {@link MobileWeblabClientBase} instance.
     * @return An instance of {@link IMobileWeblabMetric} which is populated with the fields as specified by
     * metrics service except the metric data.
     */
    static public IMobileWeblabMetric createMobileWeblabMetric(final String weblabClientIdentifier) {
        // Checked before any factory or context work, so an invalid identifier never creates an
        // event.
        if ((weblabClientIdentifier == null) || (weblabClientIdentifier.isEmpty())) {
            throw new IllegalArgumentException("weblabClientIdentifier cannot be null or empty");
        }
        // getMetricsFactory() is evaluated before the arguments, so mApplicationContext is set
        // before getPackageName() is called on it. The source name becomes package + ":" +
        // identifier, for example "com.example.app:Client".
        MetricEvent metricEvent =
                getMetricsFactory().createMetricEvent(LIBRARY_NAME,
                        mApplicationContext.getPackageName() + ":"
                        + weblabClientIdentifier);

        return new MobileWeblabMetric(metricEvent);
    }

    /**
     * Returns the {@link MetricsFactory} that will allow the client to create and record a {@link MetricEvent}.
     *
     * @return {@link MetricsFactory} object.
     */
    private static MetricsFactory getMetricsFactory() {

        // The holder is asked again on each call until it yields a non-null context.
        if (null == mApplicationContext) {
            mApplicationContext = ApplicationContextHolder.getApplicationContext();
        }

        return AndroidMetricsFactoryImpl.getInstance(mApplicationContext);
    }

    /**
     * Returns the {@link PeriodicMetricReporter} that will allow the client to create a {@link MetricEvent} and record it periodically.
     * 
     * @param weblabClientIdentifier The identifier that distinguishes the name of the client using the
     *            {@link MobileWeblabClientBase} instance.
     * @return {@link PeriodicMetricReporter} object.
     */
    private static PeriodicMetricReporter getPeriodicMetricReporter(final String weblabClientIdentifier) {
        // The class lock makes sure only one reporter is created and started, even when threads
        // call this at the same time.
        synchronized (MobileWeblabMetricsUtil.class) {
            if (null == mApplicationContext) {
                mApplicationContext = ApplicationContextHolder.getApplicationContext();
            }
            // The reporter's source name uses the identifier of the first caller only. Later
            // identifiers do not change it.
            if (null == mPeriodicMetricReporter) {
                mPeriodicMetricReporter =
                        new PeriodicMetricReporterImpl(getMetricsFactory(), LIBRARY_NAME,
                                mApplicationContext.getPackageName() + ":"
                                        + weblabClientIdentifier);
                // The interval is read once, when the reporter is created. Later changes to the
                // DCM interval do not restart recording.
                final int intervalInSeconds = PlatformWeblabsGlobalState.getDCMIntervalInSeconds();
                mPeriodicMetricReporter.startRecordingPeriodically(intervalInSeconds, TimeUnit.SECONDS);
            }
            return mPeriodicMetricReporter;
        }
    }

    /**
     * Creates the {@link IMobileWeblabMetric} instance that holds predefined information used to log the metric
     * into the metrics service that is reported periodically.
     *
     * @param weblabClientIdentifier The identifier that distinguishes the name of the client using the
     * {@link MobileWeblabClientBase} instance.
     * @param metricName The name to be used as key in the dictionary.
     * @return An instance of {@link IMobileWeblabMetric} which is populated with the fields as specified by
     * metrics service except the metric data.
     */
    public static IMobileWeblabMetric getPeriodicMobileWeblabMetric(final String weblabClientIdentifier, final String metricName) {
        if ((weblabClientIdentifier == null) || (weblabClientIdentifier.isEmpty())) {
            throw new IllegalArgumentException("weblabClientIdentifier cannot be null or empty");
        }
        if ((metricName == null) || (metricName.isEmpty())) {
            throw new IllegalArgumentException("metricName cannot be null or empty");
        }
        // Two threads can both pass this check. putIfAbsent keeps the first stored instance, and
        // the get below returns it, so every caller shares the same object.
        if (!periodicMetricEvents.containsKey(weblabClientIdentifier + ":" + metricName)) {
            // getPeriodicMetricReporter() runs before the arguments are evaluated, so the context
            // is set before getPackageName() is read.
            MetricEvent metricEvent =
                    getPeriodicMetricReporter(weblabClientIdentifier).createTrackedMetricEvent(LIBRARY_NAME,
                            mApplicationContext.getPackageName() + ":"
                                    + weblabClientIdentifier);
            periodicMetricEvents.putIfAbsent(weblabClientIdentifier + ":" + metricName, new MobileWeblabMetric(metricEvent));
        }
        return periodicMetricEvents.get(weblabClientIdentifier + ":" + metricName);
    }

    /**
     * Records the metric event that exposes {@link MetricEvent} instance with high priority with NON-ANONYMOUS Channel.
     *
     * @param mobileWeblabMetric The {@link IMobileWeblabMetric} instance that will be recorded.
     */
    static public void recordHighPriorityMobileWeblabMetric(final IMobileWeblabMetric mobileWeblabMetric) {
        if (mobileWeblabMetric == null) {
            throw new IllegalArgumentException("mobileWeblabMetric cannot be null");
        }

        MetricsFactory metricsFactory = getMetricsFactory();
        // HIGH priority on the NON_ANONYMOUS channel, unlike recordMobileWeblabMetric, which uses
        // the factory's default record call.
        metricsFactory.record(
                (MetricEvent) mobileWeblabMetric.getMetric(),
                Priority.HIGH,
                Channel.NON_ANONYMOUS);
    }

    /**
     * Records the metric event that exposes {@link MetricEvent}.
     */
    static public void recordMobileWeblabMetric(final IMobileWeblabMetric mobileWeblabMetric) {
        if (mobileWeblabMetric == null) {
            throw new IllegalArgumentException("mobileWeblabMetric cannot be null");
        }

        MetricsFactory metricsFactory = getMetricsFactory();
        metricsFactory.record((MetricEvent) mobileWeblabMetric.getMetric());
    }
}
