package com.amazon.avod.qos.internal;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Tells a {@link LowMemoryReporter} when the system runs low on memory, while registered: on the
 * system's low memory callback and on the critical running trim level.
 */
public class LowMemoryReceiver implements ComponentCallbacks2 {
    private final Context mContext;
    private volatile LowMemoryReporter mReporter;
    private boolean mIsRegistered;

    public LowMemoryReceiver(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    /**
     * Starts reporting low memory to the reporter; the latest reporter given is used.
     */
    public synchronized void register(@Nonnull final LowMemoryReporter reporter) {
        mReporter = Preconditions.checkNotNull(reporter, "reporter");
        if (!mIsRegistered) {
            mContext.registerComponentCallbacks(this);
            mIsRegistered = true;
        }
    }

    /**
     * Stops reporting; no-op when not registered.
     */
    public synchronized void unregister() {
        if (mIsRegistered) {
            mContext.unregisterComponentCallbacks(this);
            mIsRegistered = false;
        }
    }

    @Override
    public void onLowMemory() {
        report();
    }

    @Override
    public void onTrimMemory(final int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            report();
        }
    }

    @Override
    public void onConfigurationChanged(@Nonnull final Configuration newConfig) {
        // Only memory is followed.
    }

    private void report() {
        final LowMemoryReporter reporter = mReporter;
        if (reporter != null) {
            reporter.reportLowMemory();
        }
    }
}
