package com.amazon.avod.media.playback.state.trigger;

/**
 * The triggers that every player state machine handles: the player's callbacks and the user's
 * commands.
 */
public enum StandardPlayerTriggerType implements PlayerTriggerType {
    PREPARED,
    PLAY,
    PAUSE,
    SEEK,
    COMPLETED,
    ERROR,
    SHUTDOWN
}
