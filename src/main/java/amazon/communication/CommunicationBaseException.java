/*
 * Root checked exception of the messaging package; the subclasses add no state and only forward a
 * message and/or cause through these three constructors.
 */
package amazon.communication;

/**
 * The base of the exceptions of device-to-cloud messaging.
 */
public class CommunicationBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommunicationBaseException(final String detailMessage) {
        super(detailMessage);
    }

    public CommunicationBaseException(final Throwable cause) {
        super(cause);
    }

    public CommunicationBaseException(final String detailMessage, final Throwable cause) {
        super(detailMessage, cause);
    }
}
