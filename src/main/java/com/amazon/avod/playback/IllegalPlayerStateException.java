package com.amazon.avod.playback;

/**
 * Thrown when the player is asked for something that its current state can't give, e.g. while its content
 * session is being (re)built.
 */
public class IllegalPlayerStateException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllegalPlayerStateException(final String message) {
        super(message);
    }
}
