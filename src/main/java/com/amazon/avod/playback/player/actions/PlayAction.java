package com.amazon.avod.playback.player.actions;

import com.amazon.avod.playback.player.states.PlaybackState;

/**
 * An {@link Action} to play, or to resume playing.
 */
public class PlayAction extends Action {
    /** The state that playback was in when this action was queued. */
    private final PlaybackState mOutgoingState;

    /**
     * @param outgoingState the state that playback was in when play was asked for.
     */
    public PlayAction(final PlaybackState outgoingState) {
        mOutgoingState = outgoingState;
    }

    @Override
    public ActionType getActionType() {
        return ActionType.Play;
    }

    /**
     * @return the state that playback was in when play was asked for.
     */
    public PlaybackState getOutgoingState() {
        return mOutgoingState;
    }
}
