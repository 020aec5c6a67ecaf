package com.amazon.avod.playback.player;

import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.Table;

import java.util.Arrays;

/**
 *  Stores and provides access to the state transitions for a 2D combination of the
 *  current playback state and action enqueued.  
 *  
 *  The individual states translate into distinct states for the current state machine and
 *  by defining these combination of states and actions along with respective transition points,
 *  we can create a transition table which is referred to by the state machine to
 *  determine which state to hop to upon examining the current playback state and
 *  the incoming action.
 */
public class PlaybackStateTransitionTable {
    /* The rows for the playback state transition table and the columns for action types */
    private static final Table<PlaybackState, ActionType, PlaybackState> mTransitionTable = 
        ArrayTable.create(Arrays.asList(PlaybackState.values()), Arrays.asList(ActionType.values()));

    /**
     * Add the transitions to the table.  If you don't add a transition, a lookup for it will return null
     */
    static {
        // The simple case where we initialize to the Initializing state
        addTransition(PlaybackState.Uninitialized, ActionType.Initialize, PlaybackState.Initializing);
        // When initializing, an initial load action moves us to the Loading state
        addTransition(PlaybackState.Initializing, ActionType.InitialLoad, PlaybackState.Loading);
        // When in the loading state, launching playback moves us to the Launching state
        addTransition(PlaybackState.Loading, ActionType.LaunchPlayback, PlaybackState.Launching);
        // Playing once launched.
        addTransition(PlaybackState.Launching, ActionType.Play, PlaybackState.Playing);
        // When buffering and have a play action occurs we play.
        addTransition(PlaybackState.Buffering, ActionType.Play, PlaybackState.Playing);
        // Seeking while buffering is possible.
        addTransition(PlaybackState.Buffering, ActionType.Seek, PlaybackState.Seeking);
        // Pausing from the buffering state.
        addTransition(PlaybackState.Buffering, ActionType.Pause, PlaybackState.Paused);
        // Play after a pause.
        addTransition(PlaybackState.Paused, ActionType.Play, PlaybackState.Playing);
        // Seek after a pause.
        addTransition(PlaybackState.Paused, ActionType.Seek, PlaybackState.Seeking);
        // A buffer action during playback pushes playback into a buffering wait state.
        addTransition(PlaybackState.Playing, ActionType.Buffer, PlaybackState.Buffering);
        // Pausing from the playing state.
        addTransition(PlaybackState.Playing, ActionType.Pause, PlaybackState.Paused);
        // Seek out of Playback
        addTransition(PlaybackState.Playing, ActionType.Seek, PlaybackState.Seeking);
        // Shutdown from the playing state.
        addTransition(PlaybackState.Playing, ActionType.Shutdown, PlaybackState.Shutdown);
        // Pause is permissible in the Seeking state.
        addTransition(PlaybackState.Seeking, ActionType.Pause, PlaybackState.Paused);
        // Play is permissible in the seeking state.
        addTransition(PlaybackState.Seeking, ActionType.Play, PlaybackState.Playing);
        // Seeks can occur during Seeking.
        addTransition(PlaybackState.Seeking, ActionType.Seek, PlaybackState.Seeking);

        // For all of the other states that we can be in, just handle shutdown to exit
        for (final PlaybackState state : PlaybackState.values()) {
            // Applied last, this gives every state except Shutdown an exit on Shutdown, and for
            // Playing it rewrites the same cell. The Shutdown row stays empty, so lookups from it
            // return null.
            if (state != PlaybackState.Shutdown) {
                addTransition(state, ActionType.Shutdown, PlaybackState.Shutdown);
            }
        }
    }

    /**
     * Replaces any existing entry for the pair. The table is static, so changes affect every
     * machine in the process. The lock keeps writes apart from concurrent lookups.
     */
    public static void addTransition(final PlaybackState source, final ActionType triggeringAction, final PlaybackState destination) {
        synchronized (mTransitionTable) {
            mTransitionTable.put(source, triggeringAction, destination);
        }
    }

    /**
     * Returns null and logs a warning when the pair has no transition.
     */
    public static PlaybackState getNextState(final PlaybackState source, final ActionType triggeringAction) {
        synchronized (mTransitionTable) {
            PlaybackState nextState = null;
            // ArrayTable holds a cell for every state and action pair. Unset cells hold null,
            // which callers treat as no transition.
            if (mTransitionTable.get(source, triggeringAction) == null) {
                DLog.warnf("In state: %s missing action for: %s", source, triggeringAction);
            } else {
                nextState = mTransitionTable.get(source, triggeringAction);
            }
            return nextState;
        }
    }
}
