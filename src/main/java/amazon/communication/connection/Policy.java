package amazon.communication.connection;

/**
 * The kinds of connection a client asks the messaging service for.
 */
public enum Policy {
    /** A connection shared with other clients, carrying messages both ways. */
    SHARED_BIDI,
    /** A connection of this client alone, carrying messages both ways. */
    DEDICATED_BIDI,
    /** A connection shared with other clients that only sends. */
    SHARED_OUTBOUND
}
