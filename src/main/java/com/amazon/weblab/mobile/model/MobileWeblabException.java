package com.amazon.weblab.mobile.model;

/**
 * The class representing a Mobile Weblab exception.
 */
public class MobileWeblabException extends Exception {

    /**
     * <p>
     * A serial version UID for this class.
     * </p>
     */
    private static final long serialVersionUID = -3245424427056184021L;

    /**
     * Creates a {@link MobileWeblabException} with <code>null</code> as its error
     * detail message.
     */
    public MobileWeblabException() {
        // No message and no cause, so getMessage() and getCause() both return null.
        super();
    }

    /**
     * Creates a {@link MobileWeblabException} with the specified detail message.
     * 
     * @param message The detail message describing this exception
     */
    public MobileWeblabException(String message) {
        super(message);
    }

    /**
     * Creates a {@link MobileWeblabException} with the specified detail message and
     * nested exception.
     * 
     * @param message The detail message describing this exception
     * @param throwable The nested exception
     */
    public MobileWeblabException(String message, Throwable throwable) {
        // The cause is kept for getCause() and appears in the printed stack trace.
        super(message, throwable);
    }

    /**
     * Creates a {@link MobileWeblabException} with the specified nested exception.
     * 
     * @param throwable The nested exception
     */
    public MobileWeblabException(Throwable throwable) {
        // Per Throwable, the detail message becomes the cause's toString(), or null if the cause
        // is null.
        super(throwable);
    }
}
