package com.amazon.avod.playback.player.actions;

/**
 * An {@link Action} to stop rendering and wait until enough content is buffered.
 */
public class BufferAction extends Action {
    @Override
    public ActionType getActionType() {
        return ActionType.Buffer;
    }
}
