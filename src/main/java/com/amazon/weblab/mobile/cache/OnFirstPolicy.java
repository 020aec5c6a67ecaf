/*
 * Turns treatment reads into at most one full refresh per interval. The first read with a listener
 * set always refreshes, and later reads refresh only once the interval has passed since the last
 * refresh, timed on the elapsed-realtime clock.
 */
package com.amazon.weblab.mobile.cache;

import android.os.SystemClock;

import com.amazon.weblab.mobile.model.TreatmentAssignment;
import com.amazon.weblab.mobile.settings.Interval;

import java.util.concurrent.TimeUnit;

/**
 * Refreshes every treatment on the first read, and then on the first read after each interval.
 */
class OnFirstPolicy implements ICachePolicy {
    private final long mIntervalMillis;
    private volatile ICacheRefresher mListener;
    private long mLastRefreshMillis;
    private boolean mRefreshed;

    OnFirstPolicy(final Interval interval) {
        if (interval == null) {
            throw new IllegalArgumentException("interval can't be null");
        }
        mIntervalMillis = interval.convertTo(TimeUnit.MILLISECONDS);
    }

    @Override
    public void setListener(final ICacheRefresher listener) {
        mListener = listener;
    }

    @Override
    public void onTreatmentRead(final TreatmentAssignment treatment) {
        final ICacheRefresher listener = mListener;
        if (listener == null) {
            return;
        }
        final boolean refresh;
        synchronized (this) {
            final long now = SystemClock.elapsedRealtime();
            // The decision and its record happen under the lock, so two concurrent reads can't
            // both refresh, and the listener is called outside the lock. For example, with a 60000
            // ms interval and the last refresh at 10000, a read at 69999 skips and a read at 70000
            // refreshes.
            refresh = !mRefreshed || now - mLastRefreshMillis >= mIntervalMillis;
            if (refresh) {
                mRefreshed = true;
                mLastRefreshMillis = now;
            }
        }
        if (refresh) {
            listener.refresh();
        }
    }
}
