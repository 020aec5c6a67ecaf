package amazon.communication.rmr;

import amazon.communication.CommunicationBaseException;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/**
 * Indicates an error occurred while receiving or processing the response to
 * a {@code RemoteMethodRequest}.
 *
 */
public class RmrResponseException extends CommunicationBaseException {

    /**
     * Constructs a new {@code RmrResponseException} with the cause.
     *
     * @param cause
     *            the cause
     */
    @FireOsSdk
    public RmrResponseException(final Exception cause) {
        // Only an Exception is accepted as the cause, so an Error cannot be wrapped here.
        super(cause);
    }

    /**
     * Constructs a new {@code RmrResponseException} with the detail message.
     *
     * @param detailMessage
     *            the detail message
     */
    @FireOsSdk
    public RmrResponseException(final String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code RmrResponseException} with the detail message and cause.
     *
     * @param detailMessage
     *            the detail message
     * @param cause
     *            the cause
     */
    @FireOsSdk
    public RmrResponseException(final String detailMessage, final Exception cause) {
        // Keeps both the caller's message and the cause of the response failure.
        super(detailMessage, cause);
    }
}
