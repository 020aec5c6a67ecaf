/*
 * A retry policy that admits the initial attempt and nothing after it, and hands back the recorded
 * failure unchanged.
 */
package com.amazon.bolthttp.policy.impl;

import com.amazon.bolthttp.policy.AttemptContext;
import com.amazon.bolthttp.policy.RetryPolicy;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Retry policy implementation that never retries.
 */
public class NeverRetryPolicy implements RetryPolicy<AttemptContext> {
    @Override
    public void before(@Nonnull final AttemptContext context) {
        // No-op
    }

    @Nullable
    @Override
    public Exception getReturnedException(@Nonnull final AttemptContext context) {
        Preconditions.checkNotNull(context, "context");
        return context.getLastException();
    }

    @Override
    public boolean shouldRetry(@Nonnull final AttemptContext context) {
        Preconditions.checkNotNull(context, "context");
        // True only while the attempt count is zero. From a count of 1 onward, it returns false.
        return context.getAttemptCount() == 0;
    }
}
