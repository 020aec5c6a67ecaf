package com.amazon.avod.media.playback.state.trigger;

/**
 * The type of a trigger of a player's state machine. Each kind of player may add its own enum of
 * trigger types to the standard ones.
 */
public interface PlayerTriggerType {
}
