package com.amazon.avod.playback.threading;

import static com.amazon.avod.playback.util.Preconditions2.checkNonNegative;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.perf.Profiler.TraceLevel;
import com.amazon.avod.playback.threading.internal.NamedThreadFactory;
import com.amazon.avod.playback.threading.internal.ProfiledScheduledThreadPoolExecutor;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Build thread pool executors that allows for sane defaults.  Profiling will automatically occur
 * when tasks are submitted to executor.
 */
public class ScheduledExecutorBuilder {
    private final String mName;
    private RejectedExecutionHandler mRejectedExecutionHandler;
    /**
     * Defaults are INFO tracing, one thread, normal priority, core threads that never expire, and
     * the executor's own rejection handler.
     */
    private TraceLevel mTraceLevel = TraceLevel.INFO;
    private boolean mAllowCoreThreadExpiry = false;
    /**
     * Read only when mAllowCoreThreadExpiry is true.
     */
    private long mCoreThreadExpiryTimeQuantity = 0;
    private TimeUnit mCoreThreadExpiryTimeUnit = TimeUnit.SECONDS;
    private int mThreadPoolSize = 1;
    private int mThreadPriority = Thread.NORM_PRIORITY;

    private ScheduledExecutorBuilder(final @Nonnull String name) {
        mName = checkNotNull(name, "name");
    }

    /**
     * Generate a new builder following a predefined template guaranteeing a uniform executor name.
     * @param name basis for new builder
     * @param suffixList suffixes to append to new executor
     * @return new builder to assemble executor
     */
    public static ScheduledExecutorBuilder newBuilder(final @Nonnull String name, final @Nullable String ...suffixList) {
        checkNotNull(name, "name");

        // A null or empty suffix list keeps the name unchanged.
        if (suffixList == null || suffixList.length == 0) {
            return new ScheduledExecutorBuilder(name);
        }

        final StringBuilder nameBuilder = new StringBuilder(name);

        // Suffixes are joined with ':'. For example, "Player" with "a" and "b" gives "Player:a:b",
        // and a null suffix appends "null".
        for (String suffix : suffixList) {
            nameBuilder.append(":").append(suffix);
        }

        return new ScheduledExecutorBuilder(nameBuilder.toString());
    }
    
    /**
     * Create a new builder using the {@code obj}'s {@link Class} simple name as the thread name.
     * 
     * @param obj the object; must not be {@code null}.
     * @param suffixList the thread name suffix(es); may be {@code null}.
     * 
     * @return a new builder; will not be {@code null}.
     */
    public static ScheduledExecutorBuilder newBuilderFor(final @Nonnull Object obj, final @Nullable String... suffixList) {
        checkNotNull(obj, "object");
        // A Class argument names the builder after that class, not after java.lang.Class.
        return (obj instanceof Class<?>)
                ? newBuilder(((Class<?>)obj).getSimpleName(), suffixList)
                : newBuilder(obj.getClass().getSimpleName(), suffixList);
    }

    /**
     * Thread pool executor allow core threads to expire.
     *
     * @param timeout duration of time with no new work to retire core thread.
     * @param unit time unit for {@code timeout}
     * @return builder
     * @see {@link java.util.concurrent.ThreadPoolExecutor#setKeepAliveTime(long, TimeUnit)}
     */
    public ScheduledExecutorBuilder allowCoreThreadExpiry(final @Nonnegative long timeout, final @Nonnull TimeUnit unit) {
        // allowCoreThreadTimeOut in build() requires a keep-alive greater than zero, so zero is
        // rejected here as well.
        checkArgument(timeout > 0, "timeout <= 0 (%s)", timeout);
        mCoreThreadExpiryTimeQuantity = checkNonNegative(timeout, "time");
        mCoreThreadExpiryTimeUnit = checkNotNull(unit, "timeUnit");
        mAllowCoreThreadExpiry = true;
        return this;
    }

    /**
     * Build thread pool executor.
     *
     * @return new thread pool executor using the current builder parameters
     */
    public ScheduledThreadPoolExecutor build() {
        // The same name is given to the thread factory and to the executor.
        final ThreadFactory factory = NamedThreadFactory.newThreadFactory(mName, mThreadPriority);
        // Override some defaults from the java.concurrent.Executors constructor
        // to behave the way we want during the background processing.
        final ScheduledThreadPoolExecutor executor = new ProfiledScheduledThreadPoolExecutor(mThreadPoolSize, factory, mName, mTraceLevel);
        if (mAllowCoreThreadExpiry) {
            // The keep-alive must be set before allowCoreThreadTimeOut(true), which rejects a
            // keep-alive time that is not positive.
            executor.setKeepAliveTime(mCoreThreadExpiryTimeQuantity, mCoreThreadExpiryTimeUnit);
            executor.allowCoreThreadTimeOut(true);
        }
        // Left unset, the executor keeps whatever handler it was constructed with.
        if (mRejectedExecutionHandler != null) {
            executor.setRejectedExecutionHandler(mRejectedExecutionHandler);
        }
        return executor;
    }

    /**
     * Build listening thread pool executor.
     *
     * @return new listening thread pool executor using the current builder parameters
     */
    public ListeningScheduledThreadPoolExecutor buildListeningExecutor() {
        // The decorator wraps the built executor, so both views share the same threads and
        // shutdown state.
        return new ListeningScheduledThreadPoolExecutor(MoreExecutors.listeningDecorator(build()));
    }

    /**
     * Set the thread pool size.
     *
     * @param threadPoolSize number of concurrent tasks to run.
     * @return builder
     * @see {@link java.util.concurrent.Executors#newFixedThreadPool(int)}
     */
    public ScheduledExecutorBuilder withFixedThreadPoolSize(final @Nonnegative int threadPoolSize) {
        // Must be at least 1. Zero is rejected.
        checkArgument(threadPoolSize > 0, "threadPoolSize <= 0 (%s)", threadPoolSize);
        mThreadPoolSize = threadPoolSize;
        return this;
    }

    /**
     * Set the {@code Profiler} trace level to use.
     *
     * @param traceLevel when tasks are submitted to the executor, provide a trace key to help analyze the performance
     *                   while reviewing the trace data.
     * @return builder
     * @see {@link com.amazon.avod.playback.perf.Profiler}
     */
    public ScheduledExecutorBuilder withProfilerTraceLevel(final @Nonnull TraceLevel traceLevel) {
        mTraceLevel = checkNotNull(traceLevel, "traceLevel");
        return this;
    }

    /**
     * Provide a handler for tasks that cannot be executed due to {@code shutdown()}.
     *
     * @param handler defaults to {@link java.util.concurrent.ThreadPoolExecutor.AbortPolicy}.
     * @return builder
     * @see {@link java.util.concurrent.ThreadPoolExecutor}
     */
    public ScheduledExecutorBuilder withRejectedExecutionHandler(final @Nonnull RejectedExecutionHandler handler) {
        mRejectedExecutionHandler = checkNotNull(handler, "traceLevel");
        return this;
    }
    /**
     * Set the thread priority that worker threads will run.
     *
     * @param threadPriority operating system priority with range of {@link Thread#MAX_PRIORITY} to
     *                       {@link Thread#MIN_PRIORITY} (defaults to {@code Thread.NORM_PRIORITY}).
     * @return builder
     */
    public ScheduledExecutorBuilder withThreadPriority(final @Positive int threadPriority) {
        // Only the lower bound is checked here.
        checkArgument(threadPriority > 0, "threadPriority <=0 (%s)", threadPriority);
        mThreadPriority = threadPriority;
        return this;
    }
}
