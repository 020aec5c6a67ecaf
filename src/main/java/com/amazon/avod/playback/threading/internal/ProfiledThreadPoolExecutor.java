/*
 * Runs tasks on a thread pool with three optional extras: a Profiler trace around each task, a
 * hook called before and after each task, and verbose logging of pool load on each execute or
 * submit call. Whether to trace, whether to log and whether the task's toString goes into the
 * trace are all fixed at construction. A trace key is kept in a thread-local from beforeExecute to
 * afterExecute, which run on the same worker thread. afterExecute then rethrows runtime failures
 * captured in future-wrapped tasks.
 */
package com.amazon.avod.playback.threading.internal;

import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.perf.TraceKey;
import com.amazon.avod.playback.threading.ExecutorHook;
import com.amazon.avod.playback.util.DLog;
import com.google.common.base.Preconditions;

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

/**
 * Instrumented executor which profiles the lifetime of each scheduled and dispatched task.
 * <p>
 * This executor also allows for configuration of whether verbose logging and tracing should be performed
 * for this particular executor, and whether the task's toString should be included in traces.
 */
public class ProfiledThreadPoolExecutor extends ThreadPoolExecutor {

    // Mutable members ---------------------------------------------------------------------

    private final ThreadLocal<TraceKey> mTraceKeys = new ThreadLocal<>();

    // Instance members --------------------------------------------------------------------

    private final String mTraceName;
    private final Profiler.TraceLevel mTraceLevel;

    /**
     * All three flags are fixed at construction. When mShouldPerformTracing is false, the
     * thread-local is never set or read.
     */
    private final boolean mIncludeVerboseLogging;
    private final boolean mShouldPerformTracing;
    private final boolean mIncludeRunnableToStringInTraces;

    @Nullable
    private final ExecutorHook mExecutorHook;

    // Construction ------------------------------------------------------------------------

    public ProfiledThreadPoolExecutor(
            @Nonnegative final int corePoolSize,
            @Nonnegative final int maximumPoolSize,
            @Nonnegative final long keepAliveTime,
            @Nonnull final TimeUnit keepAliveUnits,
            @Nonnull final BlockingQueue<Runnable> workQueue,
            @Nonnull final ThreadFactory threadFactory,
            @Nonnull final RejectedExecutionHandler parallelRejectedExecutionHandler,
            @Nonnull final String traceName,
            @Nonnull final Profiler.TraceLevel traceLevel,
            final boolean shouldPerformVerboseLogging,
            final boolean shouldPerformTracing,
            final boolean includeRunnableToStringInTraces,
            @Nullable final ExecutorHook executorHook) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, keepAliveUnits, workQueue, threadFactory, parallelRejectedExecutionHandler);

        // Checked here rather than on assignment because the name is concatenated below, where a
        // null would silently become the text "null".
        Preconditions.checkNotNull(traceName, "traceName");
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");

        mIncludeVerboseLogging = shouldPerformVerboseLogging;
        mShouldPerformTracing = shouldPerformTracing;
        mIncludeRunnableToStringInTraces = includeRunnableToStringInTraces;
        mExecutorHook = executorHook;
        // With toString inclusion on, a name "Decoder" becomes "Decoder:%s", and beforeExecute
        // passes the runnable to beginTrace alongside that placeholder.
        mTraceName = mIncludeRunnableToStringInTraces ? traceName + ":%s" : traceName;
    }

    // Private methods -------------------------------------------------------------------

    /**
     * Logs, if verbose logging is being used, the number of tasks currently handled by this thread pool.
     */
    private void logCountIfVerboseLoggingEnabled(final Object task) {
        if (mIncludeVerboseLogging) {
            // The four counts are read one after another while the pool keeps running, so they are
            // not a single consistent snapshot.
            final int activeCount = getActiveCount();
            final int queuedCount = getQueue().size();
            final long completedCount = getCompletedTaskCount();
            final long totalTaskCount = getTaskCount();

            final String template = "Scheduling task [%s] for execution on pool %s: %s running, %s queued (%s of %s completed over lifetime)";
            final String taskString = task.toString();
            final String threadFactoryString = getThreadFactory().toString();

            // Warns when work exceeds the core threads. With a core size of 2, 2 running plus 1
            // queued gives 3 > 2 and logs a warning, while 1 running plus 1 queued stays at
            // developer level.
            if (activeCount + queuedCount > getCorePoolSize()) {
                DLog.warnf(template, taskString, threadFactoryString, activeCount, queuedCount, completedCount, totalTaskCount);
            } else {
                DLog.devf(template, taskString, threadFactoryString, activeCount, queuedCount, completedCount, totalTaskCount);
            }
        }
    }

    // Executor hooks ----------------------------------------------------------------------

    @Override
    protected void afterExecute(final Runnable command, final Throwable throwable) {
        super.afterExecute(command, throwable);

        if (mExecutorHook != null) {
            // The hook runs before the trace ends, so its time falls inside the trace.
            mExecutorHook.onAfterExecute(command);
        }

        if (mShouldPerformTracing) {
            Profiler.endTrace(mTraceKeys.get());
        }

        // Done last, so if a rethrown failure escapes here, the hook and the trace end have
        // already run.
        BackgroundExceptionProcessor.handleBackgroundExceptionIfNecessary(command);
    }

    @Override
    protected void beforeExecute(final Thread thread, final Runnable runnable) {
        if (mShouldPerformTracing) {
            // The runnable is only passed to the trace when its toString is to be included
            if (mIncludeRunnableToStringInTraces) {
                mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName, runnable));
            } else {
                mTraceKeys.set(Profiler.beginTrace(mTraceLevel, mTraceName));
            }
        }

        // Called after the trace begins, so the hook's time counts toward it. afterExecute calls
        // the hook and ends the trace in the reverse order, keeping the two nested.
        if (mExecutorHook != null) {
            mExecutorHook.onBeforeExecute(runnable);
        }

        super.beforeExecute(thread, runnable);
    }

    @Override
    public void execute(final Runnable command) {
        logCountIfVerboseLoggingEnabled(command);
        super.execute(command);
    }

    @Override
    public Future<?> submit(final Runnable command) {
        // Logs the caller's task before the base class wraps it in a future.
        logCountIfVerboseLoggingEnabled(command);
        return super.submit(command);
    }

    @Override
    public <T> Future<T> submit(final Runnable command, final T value) {
        logCountIfVerboseLoggingEnabled(command);
        return super.submit(command, value);
    }

    @Override
    public <T> Future<T> submit(final Callable<T> callable) {
        // A Callable is logged through its own toString, the same way as the runnables above.
        logCountIfVerboseLoggingEnabled(callable);
        return super.submit(callable);
    }
}
