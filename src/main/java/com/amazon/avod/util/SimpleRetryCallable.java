package com.amazon.avod.util;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.connectivity.ExponentialBackoff;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * SimpleRetryCallable is a helper class for retrying tasks that throw Exceptions. SimpleRetryCallable wraps a
 * synchronous {@link Callable} task and will only call this task when {@link #call()} is called.
 */
public class SimpleRetryCallable<T> implements Callable<T> {

    private final Callable<? extends T> mTask;
    private final String mName;
    private final BackoffPolicy mBackoffPolicy;
    /**
     * Total number of attempts, including the first. It is always at least 1.
     */
    private final int mNumTries;

    SimpleRetryCallable(@Nonnull final Builder<T> builder) {
        this.mTask = Preconditions.checkNotNull(builder.mTask, "task");
        this.mName = Preconditions.checkNotNull(builder.mName, "name");
        // There is no default policy, so building throws NullPointerException unless a backoff was
        // configured.
        this.mBackoffPolicy = Preconditions.checkNotNull(builder.mBackoffPolicy, "backoffPolicy");
        this.mNumTries = Preconditions2.checkPositive(builder.mNumTries, "numTries");
    }

    /**
     * Constructs a builder for {@link SimpleRetryCallable}
     *
     * @param task
     *            The long-running task to run
     * @param <T>
     *            The type of the value returned by the task
     * @return The builder
     */
    @Nonnull
    public static <T> Builder<T> builder(@Nonnull final Callable<T> task) {
        return new Builder<>(task);
    }

    /**
     * A convenience function to handle {@link InterruptedException}.
     *
     * @param numTries
     *            The current attempt #
     * @param e
     *            The InterruptedException that was encountered
     * @throws InterruptedException
     *            The given exception
     */
    private void handleInterruptedException(final int numTries, final InterruptedException e) throws InterruptedException {
        DLog.exceptionf(e, "Attempt #%d: interrupted while running %s. Giving up.", numTries, mName);
        // The interrupt flag is restored before rethrowing, so code further up still sees the
        // interrupt. The task is never retried after an interrupt.
        Thread.currentThread().interrupt();
        throw e;
    }

    /**
     * Executes the given task, retrying if the task throws an exception.
     *
     * @return The result of executing the task
     */
    @Override
    public T call() throws Exception {
        // The loop ends only by returning a result or throwing.
        for (int numTries = 1;; ++numTries) {
            // Reset on every attempt, so only the latest failure is reported.
            Exception lastException = null;
            try {
                DLog.logf("Attempt #%d: running %s", numTries, mName);

                // Call task, and immediately return if no exceptions are thrown
                final T result =  mTask.call();

                DLog.logf("Attempt #%d: success running %s. Returning.", numTries, mName);
                return result;
            } catch (final InterruptedException e) {
                // An interrupted task is not retried
                handleInterruptedException(numTries, e);
            } catch (final Exception  e) {
                lastException = e;
            }

            // lastException is non-null here, because success returns and an interrupt always
            // rethrows. With 3 tries, attempts 1 and 2 back off and retry, and attempt 3 throws.
            // There is no backoff after the final attempt.
            if (numTries >= mNumTries) {
                DLog.exceptionf(lastException, "Attempt #%d: failed running %s. Last attempt; giving up.", numTries, mName);
                throw lastException;
            }

            DLog.exceptionf(lastException, "Attempt #%d: failed running %s. Will retry using %s.", numTries, mName, mBackoffPolicy);

            try {
                // The same policy object is used for every call() on this instance.
                mBackoffPolicy.backoff();
            } catch (final InterruptedException e) {
                // InterruptedException may be also thrown by backoffPolicy.backoff()
                handleInterruptedException(numTries, e);
            }
        }
    }

    /**
     * A builder for {@link SimpleRetryCallable}
     *
     * A backoff policy must be configured with {@link #withBackoffPolicy(BackoffPolicy backoffPolicy)},
     * {@link #withConstantBackoff(long, TimeUnit)} or {@link #withExponentialBackoff(long, long, TimeUnit, float)}
     * before building. By default, there are 3 tries.
     *
     * @param <T>
     *            The type of the value returned by the task
     */
    public static class Builder<T> {
        final Callable<T> mTask;
        String mName;
        /**
         * By default the task runs once plus up to two retries.
         */
        int mNumTries = 3;
        BackoffPolicy mBackoffPolicy = null;

        /**
         * The long-running task to run
         *
         * @param task
         */
        Builder(@Nonnull final Callable<T> task) {
            this.mTask = Preconditions.checkNotNull(task, "task");
            // Log lines identify the task by its class's simple name unless withName overrides it.
            this.mName = task.getClass().getSimpleName();
        }

        /**
         * Builds with the configured options
         */
        @Nonnull
        public SimpleRetryCallable<T> build() {
            return new SimpleRetryCallable<>(this);
        }

        /**
         * Configures how long for this {@link SimpleRetryCallable} to backoff between tries
         *
         * @param backoffPolicy
         *            The backoff policy
         *
         * @return The builder
         */
        @Nonnull
        public Builder<T> withBackoffPolicy(@Nonnull final BackoffPolicy backoffPolicy) {
            this.mBackoffPolicy = Preconditions.checkNotNull(backoffPolicy, "name");
            return this;
        }

        /**
         * Configures how long for this {@link SimpleRetryCallable} to backoff between tries
         *
         * @param backoffDelay
         *            The amount of time to wait for before a retry
         * @param unit
         *            The unit of the delay
         *
         * @return The builder
         */
        @Nonnull
        public Builder<T> withConstantBackoff(final long backoffDelay, @Nonnull final TimeUnit unit) {
            // The same delay is passed as both minimum and maximum with a scale of 1.0. For
            // example, (2, SECONDS) becomes ExponentialBackoff(2000, 2000, 1.0f).
            return this.withExponentialBackoff(backoffDelay, backoffDelay, unit, 1.0f);
        }

        /**
         * Configures how long this {@link SimpleRetryCallable} to backoff between tries, using an
         * {@link ExponentialBackoff}.
         *
         * @param minDelay
         *            The minimum delay between calls
         * @param maxDuration
         *            The maximum amount of time to backoff once the initial backoff is scaled up exponentially
         * @param unit
         *            The unit of the delays
         * @param exponentScaleFactor
         *            The exponent scale factor
         *
         * @return The builder
         */
        @Nonnull
        public Builder<T> withExponentialBackoff(final long minDelay, final long maxDuration, @Nonnull final TimeUnit unit, final float exponentScaleFactor) {
            // Delays are converted to milliseconds, and TimeUnit truncates. For example, 500
            // MICROSECONDS becomes 0.
            return withBackoffPolicy(new ExponentialBackoff(unit.toMillis(minDelay), unit.toMillis(maxDuration), exponentScaleFactor));
        }

        /**
         * Configures this {@link SimpleRetryCallable} to use a name
         *
         * @param name
         *            The name that identifies this instance
         *
         * @return The builder
         */
        @Nonnull
        public Builder<T> withName(final @Nonnull String name) {
            this.mName = Preconditions.checkNotNull(name, "name");
            return this;
        }

        /**
         * Configures the {@link SimpleRetryCallable} to run a number of times
         *
         * @param numTries
         *            The number of times the task should run before it propagates an exception.
         * @return The builder
         */
        @Nonnull
        public Builder<T> withNumTries(@Positive final int numTries) {
            this.mNumTries = Preconditions2.checkPositive(numTries, "numTries");
            return this;
        }
    }
}
