package com.amazon.avod.media.events.clientapi;

/**
 * A request failed on the way or at the server; it may succeed if sent again.
 */
public class ServerResponseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerResponseException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
