package com.amazon.avod.http;

/**
 * Thrown when a service request can't be built, before anything is sent.
 */
public class RequestBuildException extends Exception {
    private static final long serialVersionUID = 1L;

    public RequestBuildException(final String message) {
        super(message);
    }

    public RequestBuildException(final Throwable cause) {
        super(cause);
    }

    public RequestBuildException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
