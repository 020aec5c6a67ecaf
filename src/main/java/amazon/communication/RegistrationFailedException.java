/*
 * Declared by CommunicationManager.registerMessageHandler when a channel already has a handler; it
 * adds nothing to CommunicationBaseException, so the constructors only forward.
 */
package amazon.communication;

/**
 * A message handler could not be registered.
 */
public class RegistrationFailedException extends CommunicationBaseException {
    private static final long serialVersionUID = 1L;

    public RegistrationFailedException(final String detailMessage) {
        super(detailMessage);
    }

    public RegistrationFailedException(final Throwable cause) {
        super(cause);
    }

    public RegistrationFailedException(final String detailMessage, final Throwable cause) {
        super(detailMessage, cause);
    }
}
