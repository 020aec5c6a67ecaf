package com.amazon.bolthttp.policy;

import javax.annotation.Nonnull;

/**
 * Decides how long to wait before the next attempt.
 *
 * @param <C> the context the policy works on
 */
public interface BackoffPolicy<C extends AttemptContext> {
    /**
     * Called once when the context is created, before any attempt.
     */
    void before(@Nonnull C context);

    /**
     * @return milliseconds to wait before the next attempt
     */
    long getBackoffMillis(@Nonnull C context);
}
