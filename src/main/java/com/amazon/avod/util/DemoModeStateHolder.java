package com.amazon.avod.util;

import javax.annotation.Nonnull;

/**
 * Singleton holder for whether the app runs in demo mode.
 */
public class DemoModeStateHolder {
    /**
     * volatile so a value written by initialize on one thread is seen by isDemo on any other;
     * reads false until initialize runs.
     */
    private volatile boolean mIsDemo = false;

    private DemoModeStateHolder() { }

    /**
     * The nested holder builds the instance on first getInstance, and class initialization makes
     * that thread-safe without locking.
     */
    private static class SingletonHolder {
        public static final DemoModeStateHolder INSTANCE = new DemoModeStateHolder();
    }

    /**
     * Gets the DemoState Singleton instance.
     */
    @Nonnull
    public static DemoModeStateHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Initializes the state holder.
     *
     * @param isDemo True if app is running in demo configuration
     */
    public void initialize(final boolean isDemo) {
        mIsDemo = isDemo;
    }

    /**
     * @return true when app is in demo mode, false otherwise
     */
    public boolean isDemo() {
        return mIsDemo;
    }
}
