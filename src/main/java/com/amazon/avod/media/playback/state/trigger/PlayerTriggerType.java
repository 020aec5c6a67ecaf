package com.amazon.avod.media.playback.state.trigger;

/**
 * The type of a trigger of a player's state machine. Implemented by enums, whose constant names
 * identify the triggers in logs and reports.
 */
public interface PlayerTriggerType {
    /**
     * @return the name of the trigger type.
     */
    String name();
}
