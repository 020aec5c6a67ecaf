package com.amazon.avod.playback.player.states;

import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.threading.Tickers;

import javax.annotation.Nonnull;

/**
 * State indicating playback is in an error state.
 * Execution of this state only waits for the next action.
 */
public class ErrorState extends PlaybackEngineState {

    /**
     * ctor for ErrorState.
     *
     * @param deps    see {@link PlaybackEngineState}.
     * @param context see {@link PlaybackEngineState}.
     */
    public ErrorState(@Nonnull final PlaybackStateDependencies deps, @Nonnull final PlaybackStateContext context) {
        super(deps, context, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Error;
    }

    /**
     * Nothing to set up or tear down on entry or exit.
     */
    @Override
    public void onEnter(final Action action) {
    }

    @Override
    public void onExecute() {
        // No samples are forwarded here; the state only waits for the next action.
        waitForNextAction();
    }

    @Override
    public void onExit() {
    }
}
