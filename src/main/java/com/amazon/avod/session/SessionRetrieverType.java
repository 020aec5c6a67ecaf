package com.amazon.avod.session;

/**
 * Where the session id comes from. The names appear in metric names and in the server config.
 */
public enum SessionRetrieverType {
    /** No session id is used. */
    NONE,
    /** The session id of the device metrics client. */
    DCM,
    /** The session id of the web session cookie. */
    COOKIE
}
