package com.amazon.avod.media.service;

/**
 * An exception thrown when a requests to Playback Health Service is unsuccessful.
 */
public class PlaybackHealthServiceRequestException extends Exception {
    /**
     * Constructs a new exception with {@code message} as its detail message.
     *
     * @param message The detailed message
     */
    public PlaybackHealthServiceRequestException(final String message) {
        // This is a checked Exception, not an AVODRemoteException, so a handler for
        // PlaybackHealthServiceException does not catch it, and the reverse holds too.
        super(message);
    }


    /**
     * Constructs a new exception with {@code throwable} as its cause.
     *
     * @param throwable The cause of this exception
     */
    public PlaybackHealthServiceRequestException(final Throwable throwable) {
        super(throwable);
    }
}
