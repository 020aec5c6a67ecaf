package com.amazon.identity.platform.metric;

import android.content.Context;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.PeriodicMetricReporter;
import com.amazon.client.metrics.PeriodicMetricReporterImpl;
import com.amazon.identity.auth.device.utils.DcpLog;

import java.util.concurrent.TimeUnit;

/**
 * Class used for collecting metrics that cannot be sent at the time of their capture. These metrics are saved into a MetricEvent
 * member and recorded periodically.
 */
public final class PeriodicMetricsCollector {
    private static final String TAG = PeriodicMetricsCollector.class.getSimpleName();

    /**
     * Created lazily on the first getInstance call, so the context passed by that first caller is
     * the one the reporter keeps for the life of the process.
     */
    private static PeriodicMetricsCollector instance;
    private PeriodicReporterHolder reporter;

    /**
     * If metrics are disabled when this runs, or the reporter fails to start, reporter stays null
     * for good. Later calls then drop counters and hand out no-op timers.
     */
    private PeriodicMetricsCollector(final Context context) {
        if (MetricsConfiguration.isMetricsEnabled()) {
            try {
                reporter = new PeriodicReporterHolder(context);
            } catch (final Exception ex) {
                DcpLog.logError(TAG, "Cannot initialize PeriodicMetricsCollector", ex);
            }
        }
    }

    /**
     * Method is used for getting instance of the PeriodicMetricsCollector. It uses Singleton pattern for the object.
     * @param context used by MAP
     * @return instance of the PeriodicMetricsCollector
     */
    public static PeriodicMetricsCollector getInstance(final Context context) {
        // The lock makes sure only one instance and one periodic reporter ever exist. The context
        // passed by later callers is ignored.
        synchronized (PeriodicMetricsCollector.class) {
            if (instance == null) {
                instance = new PeriodicMetricsCollector(context);
            }
            return instance;
        }
    }

    public void incrementCounterByOne(final String counterName) {
        if (MetricsConfiguration.isMetricsEnabled()) {
            if (reporter != null && reporter.metricEvent != null) {
                reporter.metricEvent.incrementCounter(counterName, 1.0);
            }
        }
    }

    public MetricsTimer startTimer(final String timerName) {
        if (MetricsConfiguration.isMetricsEnabled()) {
            if (reporter != null && reporter.metricEvent != null) {
                return new MetricEventTimer(reporter.metricEvent, timerName);
            }
        }
        // Callers always get a usable timer, so they never need a null check even when metrics are
        // off.
        return new MetricsTimer.NoOpTimer(timerName);
    }

    static class PeriodicReporterHolder {
        private final PeriodicMetricReporter periodicReporter;
        final MetricEvent metricEvent;

        PeriodicReporterHolder(final Context context) {
            this.periodicReporter = new PeriodicMetricReporterImpl(AndroidMetricsFactoryImpl.getInstance(context), context.getPackageName(),
                    "MAPAndroidPeriodicMetric");
            // records the collected metrics every 5 minutes
            this.periodicReporter.startRecordingPeriodically(5L, TimeUnit.MINUTES);
            // This is the event the reporter records every period. Increments pile up here until
            // the next periodic record.
            this.metricEvent = this.periodicReporter.getMetricEvent();
        }
    }
}
