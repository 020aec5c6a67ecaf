/*
 * A retry policy that continues only while three things all hold: fewer attempts than the maximum,
 * less elapsed time than the limit, and a last failure whose exact class is listed. When it stops,
 * a listed failure is wrapped in RetryLimitException, which signals that the limit was hit. An
 * unlisted failure is returned as it is.
 */
package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.RetryLimitException;
import com.amazon.bolthttp.policy.RetryPolicy;
import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Simple retry policy implementation that retries retryable exceptions up to a
 * maximum number of attempts and within a total time limit.
 */
public class SimpleRetryPolicy implements RetryPolicy<AttemptContext> {
    public static final int DEFAULT_MAX_ATTEMPTS = 3;

    public static final long DEFAULT_RETRY_LIMIT_MILLIS =
            TimeUnit.SECONDS.toMillis(30);
    private final Set<Class<? extends Exception>> mRetryableExceptions;

    private final int mMaxAttempts;
    private final long mRetryLimitMillis;

    public SimpleRetryPolicy(
            final int maxAttempts,
            final long retryLimitMillis,
            @Nonnull final Set<Class<? extends Exception>> retryableExceptions) {
        if (maxAttempts < 0) {
            throw new IllegalArgumentException("maxAttempts < 0");
        } else if (retryLimitMillis < 0L) {
            throw new IllegalArgumentException("retryLimitMillis < 0");
        }

        // Guava returns the same reference, so the caller's set is kept, not copied. Later edits
        // to that set change what this policy retries.
        mRetryableExceptions = Preconditions
                .checkNotNull(retryableExceptions, "retryableExceptions");

        mMaxAttempts = maxAttempts;
        mRetryLimitMillis = retryLimitMillis;
    }

    public SimpleRetryPolicy(
            @Nonnull final Set<Class<? extends Exception>> retryableExceptions) {
        this(DEFAULT_MAX_ATTEMPTS, DEFAULT_RETRY_LIMIT_MILLIS,
                retryableExceptions);
    }

    @Override
    public void before(@Nonnull final AttemptContext context) {
        // No-op
    }

    @Override
    public Exception getReturnedException(
            @Nonnull final AttemptContext context) {
        Preconditions.checkNotNull(context, "context");
        final Exception lastException = context.getLastException();

        // With the defaults, a retryable failure becomes a RetryLimitException with the message
        // "Retry limit (3, 30000ms) reached" and the original failure as its cause.
        return !isRetryableException(lastException) ? lastException :
                new RetryLimitException(
                        String.format("Retry limit (%s, %sms) reached",
                                mMaxAttempts, mRetryLimitMillis), lastException);
    }

    protected boolean isRetryableException(final Exception exception) {
        boolean result = false;

        for (Class<? extends Exception> exceptionClass :
                mRetryableExceptions) {
            // The match uses exact class equality, so a subclass of a listed exception does not
            // count. The argument must be non-null, because getClass() is called on it.
            if (exceptionClass.equals(exception.getClass())) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Override
    public boolean shouldRetry(@Nonnull final AttemptContext context) {
        Preconditions.checkNotNull(context, "context");
        boolean result = true;

        // With zero attempts started, the first attempt is allowed. With a maximum of 3, counts 1
        // and 2 permit another attempt and count 3 does not, giving three attempts in total if the
        // count rises once per attempt.
        if (context.getAttemptCount() != 0) {
            final boolean belowMaxAttempts =
                    context.getAttemptCount() < mMaxAttempts;
            final boolean withinRetryLimit =
                    context.getTotalElapsedTime() < mRetryLimitMillis;
            final boolean retryableException =
                    isRetryableException(context.getLastException());

            result = belowMaxAttempts && withinRetryLimit && retryableException;
        }

        return result;
    }
}
