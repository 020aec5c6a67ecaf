package amazon.communication.rmr;

import amazon.communication.CommunicationBaseException;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/**
 * Indicates an internal error occurred while processing a
 * {@code RemoteMethodRequest}.
 *
 */
public class RmrException extends CommunicationBaseException {

    /**
     * Constructs a new {@code RmrException} with the cause.
     *
     * @param cause
     *            the cause
     */
    @FireOsSdk
    public RmrException(final Exception cause) {
        // Only an Exception is accepted as the cause, so an Error cannot be wrapped here.
        super(cause);
    }

    /**
     * Constructs a new {@code RmrException} with the detail message.
     *
     * @param detailMessage
     *            the detail message
     */
    @FireOsSdk
    public RmrException(final String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code RmrException} with the detail message and cause.
     *
     * @param detailMessage
     *            the detail message
     * @param cause
     *            the cause
     */
    @FireOsSdk
    public RmrException(final String detailMessage, final Exception cause) {
        // Keeps both the caller's message and the underlying cause.
        super(detailMessage, cause);
    }
}
