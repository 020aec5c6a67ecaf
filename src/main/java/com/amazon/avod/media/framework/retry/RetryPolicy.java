package com.amazon.avod.media.framework.retry;

/**
 * Decides whether a {@link RetriableCall} tries its callable again.
 *
 * @param <T> the return type of the call
 */
public interface RetryPolicy<T> {
    /**
     * @return whether to try again after the call threw this exception
     */
    boolean shouldRetryOnException(Exception exception);

    /**
     * @return whether to try again after the call returned this result
     */
    boolean shouldRetryWithResult(T result);
}
