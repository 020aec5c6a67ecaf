// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics.thirdparty;

import com.amazon.client.metrics.common.DataPointMetricEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Records the tracked events through the factory on a daemon thread every period; each event is
 * cleared once recorded, so a period's data points are recorded once.
 */
public class PeriodicMetricReporterImpl implements PeriodicMetricReporter {
    private final MetricsFactory mMetricsFactory;
    private final MetricEvent mMetricEvent;
    private final List<MetricEvent> mTrackedEvents = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService mExecutor;

    public PeriodicMetricReporterImpl(final MetricsFactory metricsFactory, final String program, final String source) {
        mMetricsFactory = metricsFactory;
        mMetricEvent = new DataPointMetricEvent(program, source, true);
        mTrackedEvents.add(mMetricEvent);
    }

    @Override
    public MetricEvent getMetricEvent() {
        return mMetricEvent;
    }

    @Override
    public MetricEvent createTrackedMetricEvent(final String program, final String source) {
        final MetricEvent event = new DataPointMetricEvent(program, source, true);
        mTrackedEvents.add(event);
        return event;
    }

    @Override
    public synchronized void startRecordingPeriodically(final long period, final TimeUnit unit) {
        if (mExecutor != null) {
            return;
        }
        mExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "PeriodicMetricReporter");
            thread.setDaemon(true);
            return thread;
        });
        mExecutor.scheduleAtFixedRate(this::recordAll, period, period, unit);
    }

    @Override
    public synchronized void shutdown() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }
        recordAll();
    }

    private void recordAll() {
        for (final MetricEvent event : mTrackedEvents) {
            synchronized (event) {
                if (!event.isEmpty()) {
                    mMetricsFactory.record(event);
                    event.clear();
                }
            }
        }
    }
}
