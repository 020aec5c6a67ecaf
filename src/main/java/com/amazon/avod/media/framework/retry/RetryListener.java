package com.amazon.avod.media.framework.retry;

/**
 * Told before each retry of a {@link RetriableCall}; it may stop the retries.
 *
 * @param <T> the return type of the call
 */
public interface RetryListener<T> {
    /**
     * @param result the result of the failed try, if it returned one
     * @param exception the exception of the failed try, if it threw one
     * @param tryNumber the number of the try that failed, from 1
     * @return whether to go on retrying
     */
    RetriableCall.RetryCode onRetry(T result, Exception exception, int tryNumber);
}
