/*
 * Retries a Callable as RetriableCall does, but when a BackoffPolicy is given, each wait between
 * tries comes from that policy instead of from the try number. RetriableCall.call drives the loop
 * and calls delayForTry once after each retried attempt, so the policy advances once per retry.
 */
package com.amazon.avod.media.framework.retry;

import com.amazon.avod.util.BackoffPolicy;

import java.util.concurrent.Callable;

import javax.annotation.Nullable;

/**
 * RetriableCall that supports retry delay using a given backoff policy
 *
 *
 * @param <T> The return type of the call
 */
public class BackoffPolicySupportedRetriableCall<T> extends RetriableCall<T> {
    private final BackoffPolicy mBackoffPolicy;

    public BackoffPolicySupportedRetriableCall(
            final Callable<T> callable, 
            final RetryPolicy<T> retryPolicy, 
            final int tryCount, 
            final RetryListener<T> retryNotifier, 
            final int retryDelayBackoff, 
            @Nullable final BackoffPolicy backoffPolicy) {
        super(callable,
                retryPolicy,
                tryCount,
                retryNotifier,
                retryDelayBackoff);
        
        this.mBackoffPolicy = backoffPolicy;
    }
    
    @Override
    protected void delayForTry(final int tryNumber) throws InterruptedException {
        // A null policy keeps the parent's wait of try number times retryDelayBackoff
        // milliseconds, e.g. 2 * 500 = 1000 ms.
        if (null != mBackoffPolicy) {
            super.delayForTry(mBackoffPolicy.nextBackoffMillis());
        } else {
            super.delayForTry(tryNumber);
        }
    }
}
