package com.amazon.avod.servicetypes.transformers.discovery;

import javax.annotation.Nonnull;

/**
 * Thrown when a service model can't be transformed into the client's model, e.g. when a required part of it
 * is missing.
 */
public class TransformException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what could not be transformed, and why
     */
    public TransformException(@Nonnull final String message) {
        super(message);
    }
}
