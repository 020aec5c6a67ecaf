package com.amazon.avod.feedback;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Singleton holder for the {@link LogReporter} used to send feedback.
 *
 * Note: the held reporter is null until {@link #initialize(LogReporter)} is called, so callers
 * must check that it is not null (and if it is, fail quietly).
 */
public class LogReporterHolder {

    /**
     * Stays null until initialize is called; each later call replaces the reporter held before.
     */
    private LogReporter mLogReporter;

    private LogReporterHolder() { }

    public static LogReporterHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return The passed in {@link LogReporter}, or null if no {@link LogReporter} was
     * installed during the application startup.
     */
    @Nullable
    public LogReporter getLogReporter() {
        return mLogReporter;
    }

    public void initialize(@Nonnull final LogReporter logReporter) {
        // checkNotNull throws NullPointerException on null, so once set, the held reporter can
        // never go back to null.
        mLogReporter = Preconditions.checkNotNull(logReporter, "logReporter");
    }

    /**
     *  Initialization-on-demand holder to ensure {@link LogReporterHolder} is not instantiated
     *  until first access for thread-safe lazy-loading.
     */
    private static class SingletonHolder {
        /**
         * Built when SingletonHolder is first loaded, on the first getInstance call; class
         * initialization runs it exactly once.
         */
        private static final LogReporterHolder INSTANCE = new LogReporterHolder();
    }
}
