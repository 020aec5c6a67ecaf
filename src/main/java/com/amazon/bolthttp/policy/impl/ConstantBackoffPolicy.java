/*
 * A backoff policy that returns a fixed delay: zero while no attempt has started, and the
 * configured value, 200 ms by default, after that. All fields are final, so one instance carries
 * no per-request state.
 */
package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.BackoffPolicy;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Backoff policy implementation that backs off for a constant period of time.
 */
public class ConstantBackoffPolicy implements BackoffPolicy<AttemptContext> {
    public static final long DEFAULT_RETRY_MILLIS = 200L;
    private final long mRetryMillis;

    public ConstantBackoffPolicy() {
        this(DEFAULT_RETRY_MILLIS);
    }

    public ConstantBackoffPolicy(final long retryMillis) {
        // Zero passes the check and gives no delay on retries.
        if (retryMillis < 0L) {
            throw new IllegalArgumentException("retryMillis < 0");
        }

        mRetryMillis = retryMillis;
    }

    @Override
    public void before(final AttemptContext context) {
        // No-op
    }

    @Override
    public long getBackoffMillis(@Nonnull final AttemptContext context) {
        Preconditions.checkNotNull(context, "context");
        return context.getAttemptCount() == 0 ? 0L : mRetryMillis;
    }
}
