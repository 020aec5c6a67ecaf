package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Ticker;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Times the named phases of a playback's start-up (acquiring and parsing the manifest, preparing, beginning the
 * content session, ...) and reports their durations once playback has started. A profiler made disabled times
 * nothing and reports nothing.
 */
@ThreadSafe
public class LifecycleProfiler {
    /** The event type under which each phase's duration is reported. */
    @VisibleForTesting
    static final String LIFECYCLE_EVENT_TYPE = "PlaybackLifecycle";

    private final boolean mIsEnabled;
    private final Ticker mTicker;
    private final Map<String, Long> mStartNanos = new HashMap<>();
    /** Durations of the phases that ended and were not yet reported, in the order they ended. */
    private final Map<String, TimeSpan> mDurations = new LinkedHashMap<>();
    @Nullable
    private PlaybackEventReporter mReporter;

    LifecycleProfiler(final boolean isEnabled, @Nonnull final Ticker ticker) {
        mIsEnabled = isEnabled;
        mTicker = Preconditions.checkNotNull(ticker, "ticker");
    }

    LifecycleProfiler(final boolean isEnabled) {
        this(isEnabled, Tickers.androidTicker());
    }

    /**
     * Sets the reporter that {@link #reportMetric()} sends the durations to.
     */
    public synchronized void initialize(@Nonnull final PlaybackEventReporter reporter) {
        mReporter = Preconditions.checkNotNull(reporter, "reporter");
    }

    /**
     * Starts timing a phase; starting it again restarts it.
     */
    public synchronized void start(@Nonnull final String tag) {
        Preconditions.checkNotNull(tag, "tag");
        if (mIsEnabled) {
            mStartNanos.put(tag, mTicker.read());
        }
    }

    /**
     * Ends timing a phase. A phase that was never started is ignored.
     */
    public synchronized void end(@Nonnull final String tag) {
        Preconditions.checkNotNull(tag, "tag");
        if (!mIsEnabled) {
            return;
        }
        final Long startNanos = mStartNanos.remove(tag);
        if (startNanos == null) {
            DLog.warnf("LifecycleProfiler: end(%s) without start", tag);
            return;
        }
        mDurations.put(tag, new TimeSpan(mTicker.read() - startNanos));
    }

    /**
     * Reports the duration of every phase that ended since the last report, if a reporter was set.
     */
    public synchronized void reportMetric() {
        if (!mIsEnabled || mReporter == null) {
            return;
        }
        for (final Map.Entry<String, TimeSpan> duration : mDurations.entrySet()) {
            mReporter.reportMetric(LIFECYCLE_EVENT_TYPE, duration.getKey(), duration.getValue(), null, null);
        }
        mDurations.clear();
    }
}
