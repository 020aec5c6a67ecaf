package com.amazon.identity.platform.metric;

import android.os.SystemClock;

import com.amazon.client.metrics.MetricEvent;

/**
 * A {@link MetricsTimer} that adds the time taken, in milliseconds, to a {@link MetricEvent}. It
 * starts when created.
 */
class MetricEventTimer extends MetricsTimer {
    private final MetricEvent mMetricEvent;
    private long mStartMillis = -1;

    MetricEventTimer(final MetricEvent metricEvent, final String label) {
        super(label);
        mMetricEvent = metricEvent;
        start();
    }

    @Override
    public void start() {
        mStartMillis = SystemClock.elapsedRealtime();
    }

    @Override
    public void stop() {
        if (mStartMillis < 0) {
            return;
        }
        mMetricEvent.addTimer(getName(), SystemClock.elapsedRealtime() - mStartMillis);
        mStartMillis = -1;
    }
}
