package com.amazon.avod.playback.player.states;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;

import javax.annotation.Nonnull;

/**
 * Paused state: the renderer is paused and the state waits for the next action (play, seek or shutdown).
 */
public class PauseState extends PlaybackEngineState {

    /**
     * @param deps    see {@link PlaybackEngineState}.
     * @param context see {@link PlaybackEngineState}.
     */
    public PauseState(@Nonnull final PlaybackStateDependencies deps, @Nonnull final PlaybackStateContext context) {
        super(deps, context, Tickers.androidTicker());
    }

    @Override
    public PlaybackState getState() {
        return PlaybackState.Paused;
    }

    @Override
    public void onEnter(final Action action) throws MediaException {
        final long playbackTimeInNanoseconds = getPlaybackTimeInNanoseconds();
        DLog.logf("Entering paused state current time (ms): %d", playbackTimeInNanoseconds / NANOSECONDS_IN_A_MILLISECOND);
        getRenderer().pause();
        postEvent(new PauseEvent(new TimeSpan(playbackTimeInNanoseconds)));
    }

    @Override
    public void onExecute() {
        waitForNextAction();
    }

    @Override
    public void onExit() {
    }
}
