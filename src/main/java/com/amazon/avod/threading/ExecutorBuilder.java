package com.amazon.avod.threading;

import static com.amazon.avod.playback.util.Preconditions2.checkNonNegative;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.threading.internal.NamedThreadFactory;
import com.amazon.avod.threading.internal.ProfiledThreadPoolExecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds fixed-size thread pool executors with sane defaults. Worker threads are named after the
 * builder ("Name:suffix-0", "Name:suffix-1", ...), and each task run is a profiler trace under that
 * name unless tracing is turned off.
 */
public class ExecutorBuilder {
    /**
     * Idle time after which core threads retire when {@link #allowCoreThreadExpiry()} is asked for
     * without a time.
     */
    private static final long DEFAULT_CORE_THREAD_EXPIRY_SECONDS = 60;

    private final String mName;
    /**
     * Defaults are INFO tracing, one thread, and core threads that never expire.
     */
    private TraceLevel mTraceLevel = TraceLevel.INFO;
    private boolean mShouldPerformTracing = true;
    private boolean mAllowCoreThreadExpiry = false;
    private long mCoreThreadExpiryTimeQuantity = 0;
    private TimeUnit mCoreThreadExpiryTimeUnit = TimeUnit.SECONDS;
    private int mThreadPoolSize = 1;

    private ExecutorBuilder(@Nonnull final String name) {
        mName = checkNotNull(name, "name");
    }

    /**
     * Generate a new builder following a predefined template guaranteeing a uniform executor name.
     *
     * @param name basis for new builder
     * @param suffixList suffixes appended to the name, each after a ':'
     * @return new builder to assemble executor
     */
    @Nonnull
    public static ExecutorBuilder newBuilder(@Nonnull final String name, @Nullable final String... suffixList) {
        checkNotNull(name, "name");
        if (suffixList == null || suffixList.length == 0) {
            return new ExecutorBuilder(name);
        }
        final StringBuilder nameBuilder = new StringBuilder(name);
        for (final String suffix : suffixList) {
            nameBuilder.append(":").append(suffix);
        }
        return new ExecutorBuilder(nameBuilder.toString());
    }

    /**
     * Create a new builder named after the simple name of {@code obj}'s class (or of {@code obj}
     * itself when it is a {@link Class}).
     */
    @Nonnull
    public static ExecutorBuilder newBuilderFor(@Nonnull final Object obj, @Nullable final String... suffixList) {
        checkNotNull(obj, "object");
        return (obj instanceof Class<?>)
                ? newBuilder(((Class<?>) obj).getSimpleName(), suffixList)
                : newBuilder(obj.getClass().getSimpleName(), suffixList);
    }

    /**
     * Let core threads retire after {@value #DEFAULT_CORE_THREAD_EXPIRY_SECONDS} seconds without work.
     */
    @Nonnull
    public ExecutorBuilder allowCoreThreadExpiry() {
        return allowCoreThreadExpiry(DEFAULT_CORE_THREAD_EXPIRY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Let core threads retire after the given time without work.
     *
     * @see ThreadPoolExecutor#setKeepAliveTime(long, TimeUnit)
     */
    @Nonnull
    public ExecutorBuilder allowCoreThreadExpiry(@Nonnegative final long timeout, @Nonnull final TimeUnit unit) {
        checkArgument(timeout > 0, "time <= 0 (%s)", timeout);
        mCoreThreadExpiryTimeQuantity = checkNonNegative(timeout, "time");
        mCoreThreadExpiryTimeUnit = checkNotNull(unit, "timeUnit");
        mAllowCoreThreadExpiry = true;
        return this;
    }

    /**
     * @param threadPoolSize number of tasks run at once; at least 1
     */
    @Nonnull
    public ExecutorBuilder withFixedThreadPoolSize(@Nonnegative final int threadPoolSize) {
        checkArgument(threadPoolSize > 0, "threadPoolSize <= 0 (%s)", threadPoolSize);
        mThreadPoolSize = threadPoolSize;
        return this;
    }

    /**
     * @param traceLevel the level of the trace that each task run is
     */
    @Nonnull
    public ExecutorBuilder withProfilerTraceLevel(@Nonnull final TraceLevel traceLevel) {
        mTraceLevel = checkNotNull(traceLevel, "traceLevel");
        return this;
    }

    /**
     * Don't trace task runs.
     */
    @Nonnull
    public ExecutorBuilder withoutTracing() {
        mShouldPerformTracing = false;
        return this;
    }

    /**
     * Build thread pool executor.
     *
     * @return new thread pool executor using the current builder parameters
     */
    @Nonnull
    public ThreadPoolExecutor build() {
        final ThreadPoolExecutor executor = new ProfiledThreadPoolExecutor(mThreadPoolSize, mThreadPoolSize,
                mCoreThreadExpiryTimeQuantity, mCoreThreadExpiryTimeUnit, new LinkedBlockingQueue<Runnable>(),
                NamedThreadFactory.newThreadFactory(mName), new ThreadPoolExecutor.AbortPolicy(), mName, mTraceLevel,
                false, mShouldPerformTracing, false, null);
        if (mAllowCoreThreadExpiry) {
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }
}
