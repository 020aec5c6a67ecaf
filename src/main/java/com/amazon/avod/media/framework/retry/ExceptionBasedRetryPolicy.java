package com.amazon.avod.media.framework.retry;

import java.util.List;

/**
 * A {@link RetryPolicy} implementation which will retry when a specified exception is thrown from
 * the {@link java.util.concurrent.Callable}.
 *
 */
public class ExceptionBasedRetryPolicy<T> implements RetryPolicy<T> {

    private final List<Class<? extends Exception>> mRetriableExceptionClasses;

    /**
     * Construct a new {@link ExceptionBasedRetryPolicy} which will retry when an exception is
     * thrown by the invoked {@link java.util.concurrent.Callable} and is listed in {@code
     * retriableExceptionClasses}.
     * 
     * @param retriableExceptionClasses List of retriable exception classes
     */
    public ExceptionBasedRetryPolicy(final List<Class<? extends Exception>> retriableExceptionClasses) {
        // The list is kept as passed, so later changes to it change which exceptions retry. An
        // empty list never retries.
        this.mRetriableExceptionClasses = retriableExceptionClasses;
    }

    private boolean isRetriableException(final Exception exceptionToCheck) {
        Class<? extends Exception> unknownExceptionClass = exceptionToCheck.getClass();
        for (final Class<? extends Exception> retriableExceptionClass : mRetriableExceptionClasses) {
            // isAssignableFrom also matches subclasses, so listing Exception retries every
            // exception.
            if (retriableExceptionClass.isAssignableFrom(unknownExceptionClass)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean shouldRetryOnException(final Exception exception) {
        return isRetriableException(exception);
    }

    @Override
    public boolean shouldRetryWithResult(final T result) {
        // Results never cause a retry; any successful return ends the call.
        return false;
    }
}
