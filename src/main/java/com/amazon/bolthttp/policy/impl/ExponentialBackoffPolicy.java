/*
 * A backoff policy whose delay grows geometrically with the attempt count, plus random jitter
 * whose range widens with each attempt. No delay is given while the count is zero.
 */
package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.BackoffPolicy;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Backoff policy implementation that utilizes exponential backoff with added
 * jitter.
 */
public class ExponentialBackoffPolicy implements BackoffPolicy<AttemptContext> {
    public static final long DEFAULT_BASE_RETRY_MILLIS = 500L;
    public static final double DEFAULT_GROWTH_FACTOR = 2.0;
    public static final long DEFAULT_JITTER_MILLIS = 200L;
    private final long mBaseRetryMillis;
    private final double mGrowthFactor;
    private final float mJitterMillis;

    public ExponentialBackoffPolicy() {
        this(DEFAULT_BASE_RETRY_MILLIS, DEFAULT_GROWTH_FACTOR, DEFAULT_JITTER_MILLIS);
    }

    public ExponentialBackoffPolicy(final long baseRetryMillis,
                                    final double growthFactor,
                                    final long jitterMillis) {
        // A growth factor of zero passes the check. Since pow(0, 0) is 1, attempt 1 still waits
        // the base delay, and later attempts get jitter only. Factors between 0 and 1 make the
        // delays shrink.
        if (baseRetryMillis < 0L) {
            throw new IllegalArgumentException("baseRetryMillis < 0");
        } else if (growthFactor < 0.0) {
            throw new IllegalArgumentException("growthFactor < 0");
        } else if (jitterMillis < 0L) {
            throw new IllegalArgumentException("jitterMillis < 0");
        }

        mBaseRetryMillis = baseRetryMillis;
        mGrowthFactor = growthFactor;
        mJitterMillis = jitterMillis;
    }

    @Override
    public void before(final AttemptContext context) {
        // No-op
    }

    @Override
    public long getBackoffMillis(@Nonnull final AttemptContext context) {
        Preconditions.checkNotNull(context, "context");

        long backoffMillis = 0;

        if (context.getAttemptCount() != 0) {
            final int attemptCount = context.getAttemptCount();

            // Worked example with the defaults: attempt 1 gives 500 * 2^0 = 500 ms, and attempt 3
            // gives 500 * 2^2 = 2000 ms. The cast to long drops any fraction.
            final long exponentialMillis =
                    (long) (mBaseRetryMillis * Math.pow(mGrowthFactor, attemptCount - 1));
            // Math.random() lies in [0, 1), so the jitter falls in [0, attemptCount * jitter).
            // With the defaults at attempt 3, that adds 0 to 599 ms, for a total of 2000 to 2599
            // ms.
            final long jitterMillis =
                    (long) (attemptCount * (Math.random() * mJitterMillis));

            backoffMillis = exponentialMillis + jitterMillis;
        }

        return backoffMillis;
    }
}
