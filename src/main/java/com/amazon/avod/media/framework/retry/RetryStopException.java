package com.amazon.avod.media.framework.retry;

/**
 * Thrown by a {@link RetriableCall} when its {@link RetryListener} stops the retries.
 */
public class RetryStopException extends Exception {
    private static final long serialVersionUID = 1L;

    public RetryStopException(final String message) {
        super(message);
    }
}
