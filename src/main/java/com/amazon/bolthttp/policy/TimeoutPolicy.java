package com.amazon.bolthttp.policy;

import javax.annotation.Nonnull;

/**
 * Gives the timeouts of the next attempt; -1 leaves a timeout unspecified.
 *
 * @param <C> the context the policy works on
 */
public interface TimeoutPolicy<C extends AttemptContext> {
    /**
     * Called once when the context is created, before any attempt.
     */
    void before(@Nonnull C context);

    long getConnectTimeoutMillis(@Nonnull C context);

    long getConnectivityTimeoutMillis(@Nonnull C context);

    long getReadTimeoutMillis(@Nonnull C context);
}
