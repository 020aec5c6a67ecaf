package com.amazon.avod.clickstream.logger;

import com.amazon.avod.perf.DelayedCountersTracker;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Allows the clickstream event logger to report on the result of the logger.
 */
public class ClickstreamProfiler {
    private static final String COUNTER_NAME = "ClickstreamEventLogger";
    private static final ImmutableList<String> COUNTER_TYPE_SUCCESS = ImmutableList.of("Success");
    private static final ImmutableList<String> COUNTER_TYPE_SKIP_NOT_ENABLED = ImmutableList.of("Skip-NotEnabled");
    private static final ImmutableList<String> COUNTER_TYPE_SKIP_OFFLINE = ImmutableList.of("Skip-Offline");
    /**
     * Counters accumulate here until flush submits them.
     */
    private final DelayedCountersTracker mTracker = new DelayedCountersTracker();

    /**
     * Submits the counters collected so far.
     */
    public void flush() {
        mTracker.submit();
    }

    /**
     * Called when we skip an entire logging attempt because the experiment in question is not
     * enabled.
     */
    public void onLoggerSkipNotEnabled() {
        mTracker.incrementCounter(COUNTER_NAME, COUNTER_TYPE_SKIP_NOT_ENABLED);
    }

    /**
     * Called when we skip an entire logging attempt because the client is offline.
     */
    public void onLoggerSkipOffline() {
        mTracker.incrementCounter(COUNTER_NAME, COUNTER_TYPE_SKIP_OFFLINE);
    }

    /**
     * Called when we successfully upload the clickstream data to the backend.
     */
    public void onLoggerSuccess() {
        mTracker.incrementCounter(COUNTER_NAME, COUNTER_TYPE_SUCCESS);
    }

    /**
     * @return This profiler's sole instance.
     */
    @Nonnull
    public static ClickstreamProfiler getInstance() {
        // Holder is initialised on the first call, and the JVM runs class initialisation once
        // across threads, so every caller gets the same instance.
        return Holder.INSTANCE;
    }

    /**
     * Prevents this class from instantiation. Use {@link #getInstance()} instead.
     */
    private ClickstreamProfiler() {
    }

    /**
     * Lazy-loads a new {@link ClickstreamProfiler}.
     */
    private static class Holder {
        private static ClickstreamProfiler INSTANCE = new ClickstreamProfiler();
    }
}
