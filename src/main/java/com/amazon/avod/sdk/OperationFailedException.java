package com.amazon.avod.sdk;

import javax.annotation.Nonnull;

/**
 * This Exception is thrown when an operation fails.  The necessary information for the failure
 * will be in the exception and a detailed error message should be provided.
 */
public class OperationFailedException extends Exception {

    /**
     * Creates an operation failed exception with the given message.
     * @param message An error message.
     */
    public OperationFailedException(@Nonnull final String message) {
        // This exception is checked, unlike the unchecked EnqueueFailedException, so callers must
        // catch or declare it.
        super(message);
    }

    /**
     * Creates an operation failed exception with the given message and underlying cause.
     * @param message An error message.
     * @param cause The underlying exception.
     */
    public OperationFailedException(@Nonnull final String message, @Nonnull final Throwable cause) {
        // The message is kept exactly as given and is not taken from the cause.
        super(message, cause);
    }

    /**
     * Create a new OperationFailedException that is caused by another exception.  The message will
     * be derived from the exception that was passed.
     * @param cause The underlying exception.
     */
    public OperationFailedException(@Nonnull final Throwable cause) {
        // Throwable sets the message to cause.toString(), or to null when the cause is null.
        super(cause);
    }

}
