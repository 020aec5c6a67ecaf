package com.amazon.avod.playback.player.actions;

/**
 * An {@link Action} to pause playback.
 */
public class PauseAction extends Action {
    @Override
    public ActionType getActionType() {
        return ActionType.Pause;
    }
}
