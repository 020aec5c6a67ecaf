package amazon.communication.identity;

/**
 * Who a message goes to or comes from.
 */
public abstract class EndpointIdentity {

    /**
     * The kinds of endpoint.
     */
    public enum Type {
        /** A service reached by URL. */
        URL,
        /** A device. */
        DEVICE
    }

    public abstract Type getType();

    /**
     * @return a description that may go into logs, without personal data
     */
    public abstract String toLogSafeString();
}
