package com.amazon.bolthttp.policy;

/**
 * Thrown when a retryable failure was retried until the retry policy's limit of attempts or time
 * was reached; the cause is the last failure.
 */
public class RetryLimitException extends Exception {
    private static final long serialVersionUID = 1L;

    public RetryLimitException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
