/*
 * Checks PlaybackStateTransitionTable.getNextState, which maps a current PlaybackState and an
 * ActionType to the next state, or to null when the action is not allowed in that state. The tests
 * walk the start-up chain, then seeking and buffering. They then check every action from Error and
 * from Shutdown, and Shutdown from every state.
 */
package com.amazon.avod.playback.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.states.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The transitions the playback state machine takes on play, pause, seek, buffering and errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackStateTransitionTableTest {

    @Test
    public void startingUpPlayingAndPausingFollowTheActions() {
        // The start-up chain runs Uninitialized, Initializing, Loading, Launching, Playing, each
        // step reached by one specific action. A null answer means the action is refused in that
        // state.
        assertEquals(PlaybackState.Initializing,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Uninitialized, ActionType.Initialize));
        assertEquals(PlaybackState.Loading,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Initializing, ActionType.InitialLoad));
        assertEquals(PlaybackState.Launching,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Loading, ActionType.LaunchPlayback));
        assertEquals(PlaybackState.Playing,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Launching, ActionType.Play));
        assertEquals(PlaybackState.Paused,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Playing, ActionType.Pause));
        assertEquals(PlaybackState.Playing,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Paused, ActionType.Play));
        // Playing can't be entered before the content was loaded and launched.
        assertNull(PlaybackStateTransitionTable.getNextState(PlaybackState.Initializing, ActionType.Play));
        assertNull(PlaybackStateTransitionTable.getNextState(PlaybackState.Loading, ActionType.Play));
    }

    @Test
    public void seekingSettlesBackIntoPlayingOrPausedAndBufferingResumesPlayback() {
        // Seek is accepted from Playing, from Paused and while already Seeking, so a seek during a
        // seek stays in Seeking.
        assertEquals(PlaybackState.Seeking,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Playing, ActionType.Seek));
        assertEquals(PlaybackState.Seeking,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Paused, ActionType.Seek));
        assertEquals(PlaybackState.Seeking,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Seeking, ActionType.Seek));
        // Seeking ends in whichever of Play or Pause follows it.
        assertEquals(PlaybackState.Playing,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Seeking, ActionType.Play));
        assertEquals(PlaybackState.Paused,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Seeking, ActionType.Pause));
        assertEquals(PlaybackState.Buffering,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Playing, ActionType.Buffer));
        // Buffering is left by Play, which returns to Playing.
        assertEquals(PlaybackState.Playing,
                PlaybackStateTransitionTable.getNextState(PlaybackState.Buffering, ActionType.Play));
        // Seeking can't start before playback was launched.
        assertNull(PlaybackStateTransitionTable.getNextState(PlaybackState.Launching, ActionType.Seek));
    }

    @Test
    public void errorStateIsLeftOnlyByShuttingDownAndShutdownIsFinal() {
        // Every action is tried from Error and from Shutdown, so a newly added ActionType is
        // covered without changing the test.
        for (final ActionType action : ActionType.values()) {
            final PlaybackState fromError = PlaybackStateTransitionTable.getNextState(PlaybackState.Error, action);
            if (action == ActionType.Shutdown) {
                // For example, Error with Shutdown gives Shutdown, while Error with Play gives
                // null.
                assertEquals(PlaybackState.Shutdown, fromError);
            } else {
                assertNull("Error must not be left by " + action, fromError);
            }
            assertNull("Shutdown must not be left by " + action,
                    PlaybackStateTransitionTable.getNextState(PlaybackState.Shutdown, action));
        }
        // Shutdown is reachable from every other state. Shutdown itself is skipped because the
        // loop above shows it refuses every action, Shutdown included.
        for (final PlaybackState state : PlaybackState.values()) {
            if (state != PlaybackState.Shutdown) {
                assertEquals(PlaybackState.Shutdown,
                        PlaybackStateTransitionTable.getNextState(state, ActionType.Shutdown));
            }
        }
    }
}
