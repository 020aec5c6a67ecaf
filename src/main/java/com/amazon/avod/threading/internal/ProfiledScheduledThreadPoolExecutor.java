package com.amazon.avod.threading.internal;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A {@link ScheduledThreadPoolExecutor} which begins a trace before running the executed {@link Runnable} and ends the trace after it has
 * completed.
 */
public class ProfiledScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {
    /**
     * Per-thread storage because beforeExecute and afterExecute for a task run on the same worker
     * while other workers trace concurrently; one shared field would mix their keys.
     */
    private final ThreadLocal<TraceKey> mTraceKeys = new ThreadLocal<TraceKey>();
    private final String mTraceName;
    private final TraceLevel mTraceLevel;

    /**
     * @param corePoolSize see {@link ScheduledThreadPoolExecutor#ScheduledThreadPoolExecutor(int, java.util.concurrent.ThreadFactory)}
     * @param threadFactory see {@link ScheduledThreadPoolExecutor#ScheduledThreadPoolExecutor(int, java.util.concurrent.ThreadFactory)}
     * @param traceName the name of the trace to run on when the runnable is executed
     * @param traceLevel the trace level of the trace
     */
    public ProfiledScheduledThreadPoolExecutor(@Nonnegative final int corePoolSize, @Nonnull final ThreadFactory threadFactory,
                                               @Nonnull final String traceName, @Nonnull final TraceLevel traceLevel) {
        super(corePoolSize, threadFactory);
        mTraceName = checkNotNull(traceName, "traceName");
        mTraceLevel = checkNotNull(traceLevel, "traceLevel");
    }

    @Override
    protected void afterExecute(final Runnable runnable, final Throwable throwable) {
        super.afterExecute(runnable, throwable);
        // Ends the trace begun in beforeExecute on this same thread.
        Profiler.endTrace(mTraceKeys.get());

        // Common handling of exceptions that may be thrown
        BackgroundExceptionProcessor.handleBackgroundExceptionIfNecessary(runnable);

    }

    @Override
    protected void beforeExecute(final Thread thread, final Runnable runnable) {
        // The trace starts before super.beforeExecute and ends after super.afterExecute, so the
        // superclass hooks fall inside it.
        mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName));
        super.beforeExecute(thread, runnable);
    }
}
