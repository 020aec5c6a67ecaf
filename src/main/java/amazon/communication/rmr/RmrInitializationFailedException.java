package amazon.communication.rmr;

import amazon.communication.CommunicationBaseException;

import com.amazon.fireos.sdk.annotations.FireOsSdk;

/**
 * Indicates that initialization of the RMR protocol for this app has failed due to
 * an irrecoverable error.
 *
 */
public class RmrInitializationFailedException extends CommunicationBaseException {

    /**
     * Constructs a new {@code RmrInitializationFailedException} with the cause.
     *
     * @param cause
     *            the cause
     */
    @FireOsSdk
    public RmrInitializationFailedException(final Exception cause) {
        // Declared by the RmrManagerBase and DeviceRmrManager constructors. It takes an Exception
        // cause, so an Error cannot be wrapped.
        super(cause);
    }

    /**
     * Constructs a new {@code RmrInitializationFailedException} with the detail message.
     *
     * @param detailMessage
     *            the detail message
     */
    @FireOsSdk
    public RmrInitializationFailedException(final String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code RmrInitializationFailedException} with the detail message and cause.
     *
     * @param detailMessage
     *            the detail message
     * @param cause
     *            the cause
     */
    @FireOsSdk
    public RmrInitializationFailedException(final String detailMessage, final Exception cause) {
        // Pairs a description of the failed setup step with the exception that caused it.
        super(detailMessage, cause);
    }
}
