package com.amazon.avod.media.playback.state;

/**
 * The states that every player state machine has.
 */
public enum StandardPlayerStateType implements PlayerStateType {
    UNINITIALIZED,
    PREPARED,
    ERROR,
    COMPLETED
}
