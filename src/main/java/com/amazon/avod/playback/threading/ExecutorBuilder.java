package com.amazon.avod.playback.threading;

import static com.amazon.avod.playback.util.Preconditions2.checkNonNegative;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.playback.perf.Profiler.TraceLevel;
import com.amazon.avod.playback.threading.internal.NamedThreadFactory;
import com.amazon.avod.playback.threading.internal.ProfiledThreadPoolExecutor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds profiled thread pool executors with sane defaults: one named thread, an unbounded queue and INFO
 * tracing of every task.
 */
public class ExecutorBuilder {
    private final String mName;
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
     * @param name basis of the executor's name
     * @param suffixList appended to the name, each after a ':'
     * @return a new builder
     */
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
     * A builder named after the simple name of {@code obj}'s class, or of {@code obj} if it is a class.
     */
    public static ExecutorBuilder newBuilderFor(@Nonnull final Object obj, @Nullable final String... suffixList) {
        checkNotNull(obj, "object");
        return (obj instanceof Class<?>)
                ? newBuilder(((Class<?>) obj).getSimpleName(), suffixList)
                : newBuilder(obj.getClass().getSimpleName(), suffixList);
    }

    /**
     * Lets idle core threads end after {@code timeout}.
     */
    public ExecutorBuilder allowCoreThreadExpiry(@Nonnegative final long timeout, @Nonnull final TimeUnit unit) {
        checkArgument(timeout > 0, "time <= 0 (%s)", timeout);
        mCoreThreadExpiryTimeQuantity = checkNonNegative(timeout, "time");
        mCoreThreadExpiryTimeUnit = checkNotNull(unit, "timeUnit");
        mAllowCoreThreadExpiry = true;
        return this;
    }

    /**
     * @return a new executor with the current settings
     */
    public ThreadPoolExecutor build() {
        final ThreadPoolExecutor executor = new ProfiledThreadPoolExecutor(
                mThreadPoolSize,
                mThreadPoolSize,
                mCoreThreadExpiryTimeQuantity,
                mCoreThreadExpiryTimeUnit,
                new LinkedBlockingQueue<Runnable>(),
                NamedThreadFactory.newThreadFactory(mName),
                new ThreadPoolExecutor.AbortPolicy(),
                mName,
                mTraceLevel,
                false,
                mShouldPerformTracing,
                false,
                null);
        if (mAllowCoreThreadExpiry) {
            executor.allowCoreThreadTimeOut(true);
        }
        return executor;
    }

    /**
     * @param threadPoolSize number of tasks run at once; at least 1
     */
    public ExecutorBuilder withFixedThreadPoolSize(@Nonnegative final int threadPoolSize) {
        checkArgument(threadPoolSize > 0, "threadPoolSize <= 0 (%s)", threadPoolSize);
        mThreadPoolSize = threadPoolSize;
        return this;
    }

    /**
     * @param traceLevel the level at which each task is traced
     */
    public ExecutorBuilder withProfilerTraceLevel(@Nonnull final TraceLevel traceLevel) {
        mTraceLevel = checkNotNull(traceLevel, "traceLevel");
        return this;
    }

    /**
     * Tasks of the built executor are not traced.
     */
    public ExecutorBuilder withoutTracing() {
        mShouldPerformTracing = false;
        return this;
    }
}
