package com.amazon.avod.media.playback.state;

/**
 * The type of a state of a player's state machine. Each kind of player has its own enum of states.
 */
public interface PlayerStateType {
}
