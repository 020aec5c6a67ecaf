package com.amazon.avod.media.playback.state.trigger;

/**
 * The triggers that every player's state machine handles.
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
