package com.amazon.avod.servicetypes.transformers.discovery;

import javax.annotation.Nonnull;

/**
 * Thrown when a service model cannot be transformed into the client's model, e.g. when a required
 * part of it is missing or of an unknown type.
 */
public class TransformException extends Exception {
    public TransformException(@Nonnull final String message) {
        super(message);
    }
}
