package com.amazon.avod.cache;

/**
 * Should be thrown by data loader interfaces in order to include a reason for the model load failure.
 */
public class DataLoadException extends Exception {

    /**
     * Explicit, so serialized instances stay readable as long as this value is kept.
     */
    private static final long serialVersionUID = 1286102062571855505L;

    /**
     * New DataLoadException with message.
     *
     * @param message Denote what happened to the data loader.
     */
    public DataLoadException(final String message) {
        super(message);
    }

    /**
     * New DataLoadException with cause and nested exception message.
     *
     * @param cause Throwable that caused data loading to fail.
     */
    public DataLoadException(final Throwable cause) {
        // The message becomes cause.toString().
        super(cause);
    }

}
