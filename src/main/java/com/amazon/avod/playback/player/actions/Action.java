package com.amazon.avod.playback.player.actions;

/**
 * An intent queued on the playback state machine. The current state and the action's type decide the next state.
 */
public abstract class Action {
    /**
     * @return the type of this action, which the transition table is keyed on.
     */
    public abstract ActionType getActionType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getActionType() + ")";
    }
}
