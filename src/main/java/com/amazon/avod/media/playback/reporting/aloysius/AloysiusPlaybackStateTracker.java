/*
 * Tracks the player's playback state for Aloysius reporting through one shared instance returned
 * by getInstance. A static table, filled when the class loads, lists the allowed state and action
 * pairs. getNextState reads that table, and trigger moves the instance's current state and tells
 * the caller which player the change leads to. Actions that arrive in an order the table does not
 * allow leave the state unchanged.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.Table;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * This is a simple state machine that tracks the player state for Aloysius reporting.
 *
 * Transitions are looked up in a static transition table keyed by the current state and an action.
 * If no transition exists for the pair, a warning is logged and the current state is kept.
 *
 * After a successful transition, {@link #trigger(ActionType)} reports AdPlayer when the new state is
 * AdPlaying and MainPlayer for every other state.
 */
@Singleton
public class AloysiusPlaybackStateTracker {

    private static final AloysiusPlaybackStateTracker mInstance = new AloysiusPlaybackStateTracker();

    /**
     * Starts as Uninitialized and changes only in trigger, and only when the table has an entry
     * for the current state and action.
     */
    private PlaybackState mPlayerCurrentState = PlaybackState.Uninitialized;

    public enum ActionType {
        AdBegin,
        AdExit,
        MainStart,
        MainResume,
        MainPause,
        MainStop,
        IntentOfPlay
    }

    public enum PlaybackState {
        Uninitialized,
        AdPlaying,
        MainPlaying,
        MainPaused,
        PlayerOpen,
    }

    public enum TransitioningTo {
        AdPlayer,
        MainPlayer,
    }

    /**
     * ArrayTable holds a cell for every state and action pair; cells not filled in the static
     * block stay null, meaning no transition.
     */
    private static final Table<PlaybackState, ActionType, PlaybackState> mTransitionTable =
            ArrayTable.create(Arrays.asList(PlaybackState.values()),
                              Arrays.asList(ActionType.values()));

    static {

        // Example path: Uninitialized with IntentOfPlay goes to PlayerOpen, then AdBegin goes to
        // AdPlaying, then MainStart or MainResume goes to MainPlaying.
        addTransition(PlaybackState.Uninitialized, ActionType.MainStart, PlaybackState.MainPlaying);
        addTransition(PlaybackState.Uninitialized, ActionType.AdBegin, PlaybackState.AdPlaying);
        addTransition(PlaybackState.Uninitialized, ActionType.IntentOfPlay, PlaybackState.PlayerOpen);
        addTransition(PlaybackState.PlayerOpen, ActionType.MainStart, PlaybackState.MainPlaying);
        addTransition(PlaybackState.PlayerOpen, ActionType.AdBegin, PlaybackState.AdPlaying);
        addTransition(PlaybackState.AdPlaying, ActionType.MainResume, PlaybackState.MainPlaying);
        addTransition(PlaybackState.AdPlaying, ActionType.MainStart, PlaybackState.MainPlaying);
        addTransition(PlaybackState.MainPlaying, ActionType.AdBegin, PlaybackState.AdPlaying);
        addTransition(PlaybackState.MainPlaying, ActionType.MainPause, PlaybackState.MainPaused);
        addTransition(PlaybackState.MainPaused, ActionType.MainResume, PlaybackState.MainPlaying);

        // MainStop returns every state other than Uninitialized back to Uninitialized.
        for (final PlaybackState allStates : PlaybackState.values()) {
            // Uninitialized is skipped, so MainStop there has no entry and trigger returns null
            // without changing state.
            if (allStates != PlaybackState.Uninitialized) {
                addTransition(allStates, ActionType.MainStop, PlaybackState.Uninitialized);
            }
        }
    }

    private static void addTransition(@Nonnull final PlaybackState originalState,
                                      @Nonnull final ActionType actionType,
                                      @Nonnull final PlaybackState newState) {
        Preconditions.checkNotNull(originalState, "originalState");
        Preconditions.checkNotNull(actionType, "actionType");
        Preconditions.checkNotNull(newState, "newState");

        // Both writes and reads lock on the table itself.
        synchronized (mTransitionTable) {
            mTransitionTable.put(originalState, actionType, newState);
        }
    }

    public static AloysiusPlaybackStateTracker getInstance() {
        return mInstance;
    }

    /**
     * Package-private for tests; each instance made here has its own current state but shares the
     * static table.
     */
    @VisibleForTesting
    AloysiusPlaybackStateTracker() { }

    @Nullable
    static PlaybackState getNextState(@Nonnull final PlaybackState currentState,
                                      @Nonnull final ActionType actionType) {

        Preconditions.checkNotNull(currentState, "state");
        Preconditions.checkNotNull(actionType, "actionType");

        synchronized (mTransitionTable) {
            // Example: MainPaused with AdBegin has no entry, so this logs a warning and returns
            // null.
            if (mTransitionTable.get(currentState, actionType) == null) {
                DLog.warnf("In state: %s missing action for: %s", currentState, actionType);
                return null;
            }

            return mTransitionTable.get(currentState,actionType);
        }
    }

    /**
     * @return the current PlaybackState of the player.
     */
    @Nonnull
    public PlaybackState getPlayerCurrentState() {
        return mPlayerCurrentState;
    }

    @Nullable
    public TransitioningTo trigger(@Nonnull final ActionType actionType) {

        // A null action throws NullPointerException before the table is read.
        final PlaybackState newState =
                getNextState(mPlayerCurrentState, Preconditions.checkNotNull(actionType, "actionType"));

        DLog.devf("current state = %s action = %s, new state = %s",
                    mPlayerCurrentState.toString(), actionType.toString(),
                    String.valueOf(newState));

        if (newState != null) {
            mPlayerCurrentState = newState;
            // Every successful transition other than one into AdPlaying returns MainPlayer,
            // including moves to PlayerOpen, MainPaused, and Uninitialized after MainStop. For
            // example, MainPlaying with MainPause returns MainPlayer.
            return mPlayerCurrentState == PlaybackState.AdPlaying ?
                    TransitioningTo.AdPlayer : TransitioningTo.MainPlayer;
        } else {
            // Null signals a rejected action; the current state is left as it was.
            return null;
        }
    }
}
