package com.amazon.avod.media.framework.retry;

/**
 * Gives an {@link UpdatableRetriableCall} a new parameter before a retry.
 *
 * @param <T> the return type of the call
 * @param <P> the parameter type of the call
 */
public interface RetryUpdater<T, P> {
    /**
     * @param result the result of the failed try, if any
     * @return the parameter for the next try, or null to keep the current one
     */
    P onRetry(T result);
}
