package com.amazon.avod.playback.player.states;

/**
 * The states of the playback state machine. Each has one {@link PlaybackEngineState} that does its work.
 */
public enum PlaybackState {
    /** Built, not yet started. */
    Uninitialized,
    /** The renderer is being initialized. */
    Initializing,
    /** The content is being loaded. */
    Loading,
    /** The renderer is being launched for the loaded content. */
    Launching,
    /** Playing. */
    Playing,
    /** Paused by the user. */
    Paused,
    /** Waiting for content to fill the buffer. */
    Buffering,
    /** Seeking to a new position. */
    Seeking,
    /** Shut down; the state machine ends here. */
    Shutdown,
    /** A playback error occurred; only shutdown leaves it. */
    Error
}
