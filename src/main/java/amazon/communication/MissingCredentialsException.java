/*
 * Declared by HttpClientSrrManager.makeRequestSyncDiscovery; as a CommunicationBaseException, it
 * can be caught with the other messaging failures. The constructors only pass the message and
 * cause up.
 */
package amazon.communication;

/**
 * A request needs credentials that the device does not have.
 */
public class MissingCredentialsException extends CommunicationBaseException {
    private static final long serialVersionUID = 1L;

    public MissingCredentialsException(final String detailMessage) {
        super(detailMessage);
    }

    public MissingCredentialsException(final Throwable cause) {
        super(cause);
    }

    public MissingCredentialsException(final String detailMessage, final Throwable cause) {
        super(detailMessage, cause);
    }
}
