package com.amazon.avod.servicetypes.transformers.discovery;

/**
 * Thrown when a service model cannot be transformed into a business model, e.g. because a
 * required part of the input is missing or of an unknown type.
 */
public class TransformException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransformException(final String message) {
        super(message);
    }
}
