package com.amazon.avod.playback.player.states;

import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.threading.Tickers;

import javax.annotation.Nonnull;

/**
 * The state a playback state machine starts in: nothing is set up yet, and it only waits for the action that
 * initializes it.
 */
public class UninitializedState extends PlaybackEngineState {

    /**
     * @param deps    see {@link PlaybackEngineState}.
     * @param context see {@link PlaybackEngineState}.
     */
    public UninitializedState(@Nonnull final PlaybackStateDependencies deps, @Nonnull final PlaybackStateContext context) {
        super(deps, context, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Uninitialized;
    }

    /**
     * Nothing to set up or tear down on entry or exit.
     */
    @Override
    public void onEnter(final Action action) {
    }

    @Override
    public void onExecute() {
        waitForNextAction();
    }

    @Override
    public void onExit() {
    }
}
