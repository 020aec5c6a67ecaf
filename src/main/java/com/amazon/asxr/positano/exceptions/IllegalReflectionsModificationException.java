/*
 * Unchecked exception that holds no state of its own; each constructor hands its arguments
 * straight to RuntimeException, so callers need not declare it.
 */
package com.amazon.asxr.positano.exceptions;

public class IllegalReflectionsModificationException extends RuntimeException {

    public IllegalReflectionsModificationException() {
    }

    public IllegalReflectionsModificationException(String message) {
        super(message);
    }

    public IllegalReflectionsModificationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The protected form lets subclasses turn off suppression or stack trace capture.
     */
    protected IllegalReflectionsModificationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public IllegalReflectionsModificationException(Throwable cause) {
        super(cause);
    }
}
