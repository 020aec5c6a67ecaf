package com.amazon.weblab.mobile;

/**
 * Thrown when a weblab is registered with a client that already holds the maximum number of weblabs.
 */
public class TooManyRegisteredWeblabsException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TooManyRegisteredWeblabsException(final String message) {
        super(message);
    }
}
