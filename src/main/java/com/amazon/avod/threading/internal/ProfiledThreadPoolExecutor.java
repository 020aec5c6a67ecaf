package com.amazon.avod.threading.internal;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.ExecutorHook;
import com.amazon.avod.util.DLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A {@link ThreadPoolExecutor} which begins a trace before running the executed {@link Runnable} and ends the trace after it has completed.
 */
public class ProfiledThreadPoolExecutor extends ThreadPoolExecutor {
    private final ThreadLocal<TraceKey> mTraceKeys = new ThreadLocal<TraceKey>();
    private final String mTraceName;
    private final TraceLevel mTraceLevel;

    private final boolean mIncludeVerboseLogging;

    private final boolean mShouldPerformTracing;

    @Nullable
    private final ExecutorHook mExecutorHook;

    private final boolean mIncludeRunnableToStringInTraces;

    /**
     * @param corePoolSize see {@link ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory)}
     * @param maximumPoolSize see {@link ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory)}
     * @param keepAliveTime see {@link ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory)}
     * @param unit see {@link ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory)}
     * @param workQueue see {@link ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory)}
     * @param threadFactory see {@link ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory)}
     * @param rejectedExecutionHandler see {@link ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue, ThreadFactory)}
     * @param traceName the name of the trace to run on when the runnable is executed
     * @param traceLevel the trace level of the trace
     * @param includeVerboseLogging whether to log pool counts when tasks are executed or submitted
     * @param shouldPerformTracing If true, then this executor will trace all runnables executed against it.
     * @param includeRunnableToStringInTraces When performing tracing, whether the trace names should include runnable information or not.
     * @param optionalExecutorHook ExecutorHook to notify before/after executing tasks. Can be {@code null}
     */
    public ProfiledThreadPoolExecutor(@Nonnegative final int corePoolSize, @Nonnegative final int maximumPoolSize,
                                      @Nonnegative final long keepAliveTime, @Nonnull final TimeUnit unit,
                                      @Nonnull final BlockingQueue<Runnable> workQueue, @Nonnull final ThreadFactory threadFactory,
                                      @Nonnull final RejectedExecutionHandler rejectedExecutionHandler, @Nonnull final String traceName,
                                      @Nonnull final TraceLevel traceLevel, final boolean includeVerboseLogging, final boolean shouldPerformTracing,
                                      final boolean includeRunnableToStringInTraces, @Nullable final ExecutorHook optionalExecutorHook) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, rejectedExecutionHandler);
        checkNotNull(traceName, "traceName");
        mTraceLevel = checkNotNull(traceLevel, "traceLevel");
        mIncludeVerboseLogging = includeVerboseLogging;
        mShouldPerformTracing = shouldPerformTracing;
        mIncludeRunnableToStringInTraces = includeRunnableToStringInTraces;
        mExecutorHook = optionalExecutorHook;

        // With runnable info enabled, ":%s" becomes a format placeholder filled in beforeExecute,
        // e.g. "Net" becomes "Net:%s", which is traced as "Net:" followed by the runnable's
        // toString.
        mTraceName = mIncludeRunnableToStringInTraces ? traceName + ":%s" : traceName;
    }

    /**
     * Logs the pool counts for the given task if verbose logging is enabled.
     * @param runnable runnable for which the counts need to be determined
     */
    private void logCountIfVerboseLoggingEnabled(final Object runnable) {
        // Counts are taken before the task is handed to the pool, so the new task is not yet
        // included.
        if (mIncludeVerboseLogging) {
            int activeCount = getActiveCount();
            int queuedCount = getQueue().size();
            long completedTaskCount = getCompletedTaskCount();
            long taskCount = getTaskCount();

            // Warn when there is more work than core threads
            if (activeCount + queuedCount > this.getCorePoolSize()) {
                DLog.warnf("Scheduling task [%s] for execution on pool %s: %s running, %s queued (%s of %s completed over lifetime)", runnable
                               .toString(), getThreadFactory().toString(), activeCount, queuedCount, completedTaskCount, taskCount);
            } else {
                DLog.devf("Scheduling task [%s] for execution on pool %s: %s running, %s queued (%s of %s completed over lifetime)", runnable
                    .toString(), getThreadFactory().toString(), activeCount, queuedCount, completedTaskCount, taskCount);
            }
        }
    }

    @Override
    protected void afterExecute(final Runnable runnable, final Throwable throwable) {
        // The hook runs after the superclass and before the trace ends, mirroring beforeExecute,
        // so hook time falls inside the trace.
        super.afterExecute(runnable, throwable);
        if (mExecutorHook != null) {
            mExecutorHook.onAfterExecute(runnable, throwable);
        }
        if (mShouldPerformTracing) {
            // The key is only set when tracing is on, so it is read only under the same flag.
            Profiler.endTrace(mTraceKeys.get());
        }

        // Common handling of process background exceptions if they occur
        BackgroundExceptionProcessor.handleBackgroundExceptionIfNecessary(runnable);
    }

    @Override
    protected void beforeExecute(final Thread thread, final Runnable runnable) {
        if (mShouldPerformTracing) {
            if (mIncludeRunnableToStringInTraces) {
                // For submitted tasks this runnable is the FutureTask wrapper made by submit, not
                // the task passed in.
                mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName, runnable));
            } else {
                mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName));
            }
        }

        if (mExecutorHook != null) {
            mExecutorHook.onBeforeExecute(runnable);
        }

        super.beforeExecute(thread, runnable);
    }

    @Override
    public void execute(final Runnable command) {
        // Logs before handing off, so a rejected task is still logged.
        logCountIfVerboseLoggingEnabled(command);
        super.execute(command);
    }

    @Override
    public Future<?> submit(final Runnable task) {
        logCountIfVerboseLoggingEnabled(task);
        return super.submit(task);
    }

    @Override
    public <T> Future<T> submit(final Runnable task, final T result) {
        logCountIfVerboseLoggingEnabled(task);
        return super.submit(task, result);
    }

    @Override
    public <T> Future<T> submit(final Callable<T> task) {
        logCountIfVerboseLoggingEnabled(task);
        return super.submit(task);
    }
}
