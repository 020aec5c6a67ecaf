/*
 * Runs scheduled tasks on a thread pool, wrapping each run in a Profiler trace under one fixed
 * name and level, and rethrows failures that task futures captured. beforeExecute opens the trace
 * and keeps its key in a thread-local. afterExecute runs on the same worker thread, reads that key
 * and closes the trace.
 */
package com.amazon.avod.playback.threading.internal;

import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.TraceKey;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Instrumented executor which profiles the lifetime of each scheduled and dispatched task.
 */
public class ProfiledScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

    // Mutable members ---------------------------------------------------------------------

    private final ThreadLocal<TraceKey> mTraceKeys = new ThreadLocal<>();

    // Instance members --------------------------------------------------------------------

    private final String mTraceName;
    private final Profiler.TraceLevel mTraceLevel;

    // Construction ------------------------------------------------------------------------

    public ProfiledScheduledThreadPoolExecutor(
            @Nonnegative final int corePoolSize,
            @Nonnull final ThreadFactory threadFactory,
            @Nonnull final String traceName,
            @Nonnull final Profiler.TraceLevel traceLevel) {

        super(corePoolSize, threadFactory);

        mTraceName = Preconditions.checkNotNull(traceName, "traceName");
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
    }

    // Executor hooks ----------------------------------------------------------------------

    @Override
    protected void afterExecute(final Runnable command, final Throwable throwable) {
        super.afterExecute(command, throwable);

        // The key read here was stored by beforeExecute on this same thread. The trace is closed
        // before any failure is rethrown below, so it ends even when the task failed.
        Profiler.endTrace(mTraceKeys.get());

        // A scheduled pool runs tasks wrapped in futures that hold on to their exceptions, so
        // those failures only surface when rethrown here.
        BackgroundExceptionProcessor.handleBackgroundExceptionIfNecessary(command);
    }

    @Override
    protected void beforeExecute(final Thread thread, final Runnable runnable) {
        mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName));
        super.beforeExecute(thread, runnable);
    }

}
