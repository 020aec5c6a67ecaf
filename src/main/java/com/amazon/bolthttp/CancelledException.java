package com.amazon.bolthttp;

/**
 * Thrown when a request was cancelled before its response could be delivered.
 */
public class CancelledException extends Exception {
    private static final long serialVersionUID = 1L;

    public CancelledException(final String message) {
        super(message);
    }
}
