package amazon.communication.connection;

import amazon.communication.CommunicationBaseException;

/**
 * A connection policy was asked for with settings that do not fit together.
 */
public class ConnectionPolicyException extends CommunicationBaseException {
    private static final long serialVersionUID = 1L;

    public ConnectionPolicyException(final String detailMessage) {
        super(detailMessage);
    }
}
