// Stand-in for the device metrics client (com.amazon.client.metrics*), which no package registry serves.
// Written from the callers in this project: metric events are recorded on the device (the device log),
// nothing is sent anywhere.
package com.amazon.client.metrics;

import android.content.Context;

import com.amazon.client.metrics.common.DataPointMetricEvent;

/**
 * The metrics factory of the app, recording through the process's common factory.
 */
public class AndroidMetricsFactoryImpl implements MetricsFactory {
    private static AndroidMetricsFactoryImpl sInstance;

    private final com.amazon.client.metrics.common.AndroidMetricsFactoryImpl mDelegate;

    private AndroidMetricsFactoryImpl(final Context context) {
        mDelegate = com.amazon.client.metrics.common.AndroidMetricsFactoryImpl.getInstance(context);
    }

    public static synchronized AndroidMetricsFactoryImpl getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new AndroidMetricsFactoryImpl(context);
        }
        return sInstance;
    }

    @Override
    public MetricEvent createMetricEvent(final String program, final String source) {
        return new DataPointMetricEvent(program, source, false);
    }

    @Override
    public MetricEvent createConcurrentMetricEvent(final String program, final String source) {
        return new DataPointMetricEvent(program, source, true);
    }

    @Override
    public void record(final MetricEvent event) {
        mDelegate.record(event);
    }
}
