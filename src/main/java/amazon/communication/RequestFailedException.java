/*
 * Declared by CommunicationManager.sendMessage when a message cannot be sent; it adds nothing to
 * CommunicationBaseException, so the three constructors just forward message and cause.
 */
package amazon.communication;

/**
 * A request could not be completed.
 */
public class RequestFailedException extends CommunicationBaseException {
    private static final long serialVersionUID = 1L;

    public RequestFailedException(final String detailMessage) {
        super(detailMessage);
    }

    public RequestFailedException(final Throwable cause) {
        super(cause);
    }

    public RequestFailedException(final String detailMessage, final Throwable cause) {
        super(detailMessage, cause);
    }
}
