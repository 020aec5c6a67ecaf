package com.amazon.avod.media.playback.state;

/**
 * The type of a state of a player's state machine. Implemented by enums, whose constant names
 * identify the states in logs and reports.
 */
public interface PlayerStateType {
    /**
     * @return the name of the state type.
     */
    String name();
}
