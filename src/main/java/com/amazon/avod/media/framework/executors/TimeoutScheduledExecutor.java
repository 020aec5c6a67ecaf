/*
 * A scheduled thread pool that enforces per-task timeouts. decorateTask wraps TimeoutTask
 * runnables and callables in TimeoutRunnableScheduledFuture. beforeExecute adds these wrappers to
 * a running list, and afterExecute removes them and calls their post-run hook. A separate
 * single-thread executor sweeps that list at a fixed rate, calling checkTimeout on each entry. The
 * list's monitor also serializes shutdown against a sweep in progress.
 */
package com.amazon.avod.media.framework.executors;

import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This ScheduledExecutor cancels enqueued {@link TimeoutTask}s if they execute for longer than their timeout.
 */
public class TimeoutScheduledExecutor extends ScheduledThreadPoolExecutor {
    /**
     * A task is cancelled at the first sweep after its limit passes. With a 1500 ms timeout and
     * sweeps every 1000 ms, cancellation lands near 2000 ms of runtime.
     */
    private static final long DEFAULT_TIMEOUT_SWEEP_CADENCE_MS = 1_000;

    /**
     * Holds only tasks currently executing, and is guarded by its own monitor for add, remove,
     * sweep and shutdown.
     */
    private final List<TimeoutRunnableScheduledFuture<?>> mRunningTimeoutTasks = Lists.newLinkedList();
    private final ScheduledExecutorService mTimeoutEnforcerExecutor;
    // Detects when Runnables in the parent executor have timed out.
    private final Runnable mTimeoutEnforcerRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mRunningTimeoutTasks) {
                // Checked under the lock that shutdown also takes, so no sweep runs checks once
                // shutdown has completed.
                if (isShutdown()) { return; }
                if (mRunningTimeoutTasks.isEmpty()) { return; }

                // add and remove block on the same lock, so the list cannot change during
                // iteration. A cancelled task stays listed until afterExecute removes it.
                for (final TimeoutRunnableScheduledFuture<?> runnable : mRunningTimeoutTasks) {
                    runnable.checkTimeout();
                }
            }
        }
    };

    /**
     * @param corePoolSize initial number of threads
     *
     * @see ScheduledThreadPoolExecutor#ScheduledThreadPoolExecutor
     */
    public TimeoutScheduledExecutor(final int corePoolSize) {
        this("TimeoutScheduledExecutor", corePoolSize);
    }

    /**
     * @param name name of the executor's threads
     * @param corePoolSize initial number of threads
     *
     * @see ScheduledThreadPoolExecutor#ScheduledThreadPoolExecutor
     */
    public TimeoutScheduledExecutor(@Nonnull final String name, final int corePoolSize) {
        this(name, corePoolSize, 0, DEFAULT_TIMEOUT_SWEEP_CADENCE_MS);
    }

    /**
     * @param name name of the executor's threads
     * @param corePoolSize initial number of threads
     * @param keepAliveTimeMs time children threads may stay alive
     * @param corePoolTimeoutSweepCadenceMillis cadence at which to check job timeouts
     *
     * @see ScheduledThreadPoolExecutor#ScheduledThreadPoolExecutor
     */
    public TimeoutScheduledExecutor(@Nonnull final String name, final int corePoolSize, final long keepAliveTimeMs, final long corePoolTimeoutSweepCadenceMillis) {
        // A name of "Foo" yields pool threads named "Foo.ThreadPool-0", "Foo.ThreadPool-1", and so
        // on.
        super(corePoolSize, new ThreadFactoryBuilder().setNameFormat(name + ".ThreadPool-%d").build());

        // The default of 0 keeps core threads alive indefinitely. A positive value lets even core
        // threads exit after that idle time.
        if (keepAliveTimeMs > 0) {
            setKeepAliveTime(keepAliveTimeMs, TimeUnit.MILLISECONDS);
            allowCoreThreadTimeOut(true);
        }

        mTimeoutEnforcerExecutor = ScheduledExecutorBuilder.newBuilder(name + ".TimeoutEnforcerThread")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();
        // With an initial delay of 0, sweeping starts at construction and continues until the
        // enforcer executor is shut down.
        mTimeoutEnforcerExecutor.scheduleAtFixedRate(mTimeoutEnforcerRunnable,
                0, corePoolTimeoutSweepCadenceMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void afterExecute(@Nonnull final Runnable runnable, @Nullable final Throwable throwable) {
        super.afterExecute(runnable, throwable);
        synchronized (mRunningTimeoutTasks) {
            // Called for every task. Tasks that were never tracked are simply not found in the
            // list.
            mRunningTimeoutTasks.remove(runnable);
        }
        // Runs after removal, so a sweep can no longer cancel the task while its post-run hook
        // executes.
        if (runnable instanceof TimeoutRunnableScheduledFuture) {
            ((TimeoutRunnableScheduledFuture<?>)runnable).invokePostRun();
        }
    }

    @Override
    protected void beforeExecute(@Nonnull final Thread thread, @Nonnull final Runnable runnable) {
        // Tracking starts just before run, where the task's stopwatch begins timing.
        if (runnable instanceof TimeoutRunnableScheduledFuture) {
            synchronized (mRunningTimeoutTasks) {
                mRunningTimeoutTasks.add((TimeoutRunnableScheduledFuture<?>)runnable);
            }
        }
        super.beforeExecute(thread, runnable);
    }

    @Override
    protected <T> RunnableScheduledFuture<T> decorateTask(@Nonnull final Runnable runnable, @Nonnull final RunnableScheduledFuture<T> task) {
        // Only TimeoutRunnable instances are wrapped. Every other task is returned unchanged and
        // is never tracked or timed.
        if (runnable instanceof TimeoutTask.TimeoutRunnable) {
            return new TimeoutRunnableScheduledFuture<>((TimeoutTask.TimeoutRunnable) runnable, task);
        }
        return task;
    }

    @Override
    protected <T> RunnableScheduledFuture<T> decorateTask(@Nonnull final Callable<T> callable, @Nonnull final RunnableScheduledFuture<T> task) {
        if (callable instanceof TimeoutTask.TimeoutCallable) {
            return new TimeoutRunnableScheduledFuture<>((TimeoutTask.TimeoutCallable<T>) callable, task);
        }
        return task;
    }

    @Override
    public void shutdown() {
        // Holding the lock lets an in-progress sweep finish first. Later sweeps then return early
        // on isShutdown.
        synchronized (mRunningTimeoutTasks) {
            mTimeoutEnforcerExecutor.shutdown();
            super.shutdown();
        }
    }

    @Nonnull
    @Override
    public List<Runnable> shutdownNow() {
        synchronized (mRunningTimeoutTasks) {
            // The returned list contains only this pool's unstarted tasks, not anything pending on
            // the enforcer.
            mTimeoutEnforcerExecutor.shutdownNow();
            return super.shutdownNow();
        }
    }
}
