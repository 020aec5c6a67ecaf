/*
 * Flushes batched clickstream events and profiler data when the app stops being active, meaning it
 * leaves the foreground or the device becomes inactive. A lazily created singleton is wired to the
 * shared Clickstream, ClickstreamConfig and ApplicationVisibilityTracker instances. initialize()
 * must be called to register the listener. Until then nothing is flushed. The event flush goes
 * through Clickstream.flushEventsAsync, which checks Clickstream's initialization latch, so
 * Clickstream.initialize(Context) must have run before the first inactive transition.
 */
package com.amazon.avod.clickstream;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.util.ApplicationVisibility;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.ApplicationVisibilityTracker.ApplicationStateListener;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Singleton that flushes batched {@link Clickstream} events and the profiler when the
 * application becomes inactive.
 */
public class ClickstreamApplicationMonitor {

    private final Clickstream mClickstream;
    private final ClickstreamConfig mClickstreamConfig;
    private final ApplicationVisibilityTracker mVisibilityTracker;

    /**
     * Flushes CLSM events and profiler data when the app leaves the foreground or the device
     * becomes inactive.
     */
    private final ApplicationStateListener mStateListener = new ApplicationStateListener() {

        // True when either condition holds. For example, app in background with the device active
        // gives true, and foreground with the device inactive also gives true.
        private boolean canFlush(@Nonnull final ApplicationVisibility visibility) {
            return !visibility.isAppInForeground() || !visibility.isDeviceActive();
        }

        @Override
        public void onApplicationStateChanged(final ApplicationVisibility oldVisibility, final ApplicationVisibility newVisibility) {
            // Fires only on the edge from active to inactive. For example, foreground+active to
            // background: new is true and old is false, so it flushes. Background to
            // background+inactive: both are true, so nothing is flushed again.
            if (canFlush(newVisibility) && !canFlush(oldVisibility)) {

                // Only the event flush is gated by config; the profiler below is flushed on every
                // such transition.
                if (mClickstreamConfig.shouldFlushOnInactive()) {
                    mClickstream.flushEventsAsync(null);
                }

                mClickstream.flushProfiler();
            }
        }
    };

    @Nonnull
    public static ClickstreamApplicationMonitor getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Registers the state listener with the visibility tracker.
     */
    public void initialize() {
        // The listener only receives visibility changes after this call, so calling it more than
        // once may register it again.
        mVisibilityTracker.addListener(mStateListener, 0L);
    }

    private static class Holder { //NOPMD
        /**
         * The holder class defers creating the instance until getInstance() first loads Holder.
         */
        private static ClickstreamApplicationMonitor INSTANCE = new ClickstreamApplicationMonitor();
    }

    private ClickstreamApplicationMonitor() {
        this(Clickstream.getInstance(), ClickstreamConfig.getInstance(), ApplicationVisibilityTracker.getInstance());
    }

    /**
     * Lets tests inject collaborators; each one is null-checked so a missing dependency fails at
     * construction rather than on a later state change.
     */
    @VisibleForTesting
    ClickstreamApplicationMonitor(
            @Nonnull final Clickstream clickstream,
            @Nonnull final ClickstreamConfig clickstreamConfig,
            @Nonnull final ApplicationVisibilityTracker visibilityTracker
    ) {
        mClickstream = Preconditions.checkNotNull(clickstream, "clickstream");
        mClickstreamConfig = Preconditions.checkNotNull(clickstreamConfig, "clickstreamConfig");
        mVisibilityTracker = Preconditions.checkNotNull(visibilityTracker, "visibilityTracker");
    }
}
