package com.amazon.avod.playback.player.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.playback.player.PlaybackActionQueue;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the loading and launching states do with a pause or a play that comes before the content is launched.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchingStateTest {
    @Test
    public void aPauseBeforeTheLaunchGoesToLaunchingAndAnEarlyPlayWaitsUntilLaunched() throws Exception {
        final PlaybackActionQueue queue = new PlaybackActionQueue();
        final PlaybackStateDependencies dependencies = new PlaybackStateDependencies(queue, null, null, null, null, null,
                null, null, null, null, unused(AloysiusPlaybackReporterInterface.class),
                unused(AloysiusInteractionReporterInterface.class));
        final Action launch = new Action() {
            @Override
            public ActionType getActionType() {
                return ActionType.LaunchPlayback;
            }
        };

        // An ad break pauses the primary content while it loads: the pause goes first to the launching state.
        final LoadingState loading = new LoadingState(dependencies, null);
        assertNull(loading.getNextState(new PauseAction()));
        assertEquals(PlaybackState.Launching, loading.getNextState(launch));
        assertEquals(ActionType.Pause, queue.getNextAction().getActionType());
        // A play since the pause clears it.
        assertNull(loading.getNextState(new PauseAction()));
        assertNull(loading.getNextState(new PlayAction(PlaybackState.Loading)));
        assertEquals(PlaybackState.Launching, loading.getNextState(launch));
        assertNull(queue.getNextAction());

        // A play before the renderer has enough to start stays in launching, which plays once it has.
        final LaunchingState launching = new LaunchingState(dependencies, null);
        assertNull(launching.getNextState(new PlayAction(PlaybackState.Launching)));
        assertNull(launching.getNextState(new PauseAction()));
    }

    private static <T> T unused(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
    }
}
