package com.amazon.avod.playback.player.actions;

/**
 * The kinds of {@link Action} that drive the playback state machine from one state to the next.
 */
public enum ActionType {
    /** Initialize the renderer. */
    Initialize,
    /** Load the content to play. */
    InitialLoad,
    /** Launch the renderer for the loaded content. */
    LaunchPlayback,
    /** Play or resume. */
    Play,
    /** Pause. */
    Pause,
    /** Wait for more content. */
    Buffer,
    /** Seek to a new position. */
    Seek,
    /** Shut the player down. */
    Shutdown
}
