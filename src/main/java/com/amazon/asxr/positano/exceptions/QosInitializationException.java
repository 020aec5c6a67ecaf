/*
 * Unchecked exception with no state of its own; every constructor passes its arguments unchanged
 * to RuntimeException.
 */
package com.amazon.asxr.positano.exceptions;

public class QosInitializationException extends RuntimeException {

    /**
     * Leaves both message and cause null.
     */
    public QosInitializationException() {
    }

    public QosInitializationException(String message) {
        super(message);
    }

    public QosInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    protected QosInitializationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public QosInitializationException(Throwable cause) {
        super(cause);
    }
}
