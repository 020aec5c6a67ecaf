package com.amazon.avod.media.downloadservice.exceptions;

/**
 * Thrown when a data connection is unavailable.
 */
public class NoDataConnectionException extends Exception {
    /**
     * Keep this value fixed so that serialized instances stay compatible between builds.
     */
    private static final long serialVersionUID = 369727815986129370L;

    /**
     * Constructs a new {@code NoDataConnectionException}.
     */
    public NoDataConnectionException() {
        // No message and no cause; getMessage() returns null, so callers that need text must
        // supply their own fallback.
        super();
    }

    /**
     * Constructs a new {@code NoDataConnectionException}.
     *
     * @param detailMessage The detail message for this exception.
     */
    public NoDataConnectionException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code NoDataConnectionException}.
     * @param detailMessage The detail message for this exception.
     * @param throwable The cause of this exception.
     */
    public NoDataConnectionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new {@code NoDataConnectionException}.
     * @param throwable The cause of this exception.
     */
    public NoDataConnectionException(Throwable throwable) {
        super(throwable);
    }
}
