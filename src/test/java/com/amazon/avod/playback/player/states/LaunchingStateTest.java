/*
 * Drives LoadingState and LaunchingState through getNextState and onExecute with a real
 * PlaybackActionQueue. The tests check which actions change state and which are put back on the
 * queue for later. Most dependencies are null and the reporters are do-nothing proxies; the second
 * test adds a proxy VideoRenderer and a RendererSampleReceiver whose session has no data. The
 * queue is how the states hand an action back, and each test reads it with getNextAction after a
 * step.
 */
package com.amazon.avod.playback.player.states;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.player.PlaybackActionQueue;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.RendererSampleReceiver;
import com.amazon.avod.playback.player.actions.Action;
import com.amazon.avod.playback.player.actions.ActionType;
import com.amazon.avod.playback.player.actions.PauseAction;
import com.amazon.avod.playback.player.actions.PlayAction;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // The states post deferred actions here. getNextAction takes one off, or gives null when
        // none is queued, which is why a later check can find the queue empty.
        final PlaybackActionQueue queue = new PlaybackActionQueue();
        final PlaybackStateDependencies dependencies = new PlaybackStateDependencies(queue, null, null, null, null, null,
                null, null, null, null, unused(AloysiusPlaybackReporterInterface.class),
                unused(AloysiusInteractionReporterInterface.class));
        // A bare LaunchPlayback action, reused for both launch steps.
        final Action launch = new Action() {
            @Override
            public ActionType getActionType() {
                return ActionType.LaunchPlayback;
            }
        };

        // An ad break pauses the primary content while it loads: the pause goes first to the launching state.
        final LoadingState loading = new LoadingState(dependencies, null);
        // Null keeps the loading state; the pause is held rather than acted on.
        assertNull(loading.getNextState(new PauseAction()));
        assertEquals(PlaybackState.Launching, loading.getNextState(launch));
        // Once Launching is entered, the held pause is on the queue for the launching state to
        // handle.
        assertEquals(ActionType.Pause, queue.getNextAction().getActionType());
        // A play since the pause clears it.
        assertNull(loading.getNextState(new PauseAction()));
        // The play also returns null, since it changes no state while loading, and the launch
        // after it leaves the queue empty.
        assertNull(loading.getNextState(new PlayAction(PlaybackState.Loading)));
        assertEquals(PlaybackState.Launching, loading.getNextState(launch));
        assertNull(queue.getNextAction());

        // A play before the renderer has enough to start stays in launching, which plays once it has.
        final LaunchingState launching = new LaunchingState(dependencies, null);
        // Both return null: the launching state neither starts playing on this play nor leaves on
        // a pause.
        assertNull(launching.getNextState(new PlayAction(PlaybackState.Launching)));
        assertNull(launching.getNextState(new PauseAction()));
    }

    @Test
    public void aStreamWithNoSampleToGiveYetIsWaitedForUntilTheRendererHasEnough() throws Exception {
        final PlaybackActionQueue queue = new PlaybackActionQueue();
        // Flipped mid-test to change what the renderer answers to needsMoreSamplesToStartPlaying.
        final AtomicBoolean rendererHasEnough = new AtomicBoolean();
        // The renderer always wants a video sample next and always has room, so only the
        // needs-more flag decides whether launching can finish.
        final VideoRenderer renderer = (VideoRenderer) Proxy.newProxyInstance(VideoRenderer.class.getClassLoader(),
                new Class<?>[] {VideoRenderer.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRequiredNextSampleType":
                            return SampleType.VIDEO_SAMPLE;
                        case "hasSpaceForMoreSamples":
                            return true;
                        case "needsMoreSamplesToStartPlaying":
                            return !rendererHasEnough.get();
                        default:
                            return null;
                    }
                });
        final RendererSampleReceiver dataForwarder = new RendererSampleReceiver(renderer, PlaybackConfig.INSTANCE);
        // The content's fragment stream has nothing pending yet: the read reports no more data.
        dataForwarder.initialize((PlaybackSessionProtocol) Proxy.newProxyInstance(
                PlaybackSessionProtocol.class.getClassLoader(), new Class<?>[] {PlaybackSessionProtocol.class},
                (proxy, method, args) -> "getNextSample".equals(method.getName()) ? SampleReadResult.NO_MORE_DATA : null),
                null, false);
        final LaunchingState launching = new LaunchingState(new PlaybackStateDependencies(queue, renderer, null,
                dataForwarder, null, null, null, null, null, null, unused(AloysiusPlaybackReporterInterface.class),
                unused(AloysiusInteractionReporterInterface.class)), null);

        // The renderer still needs more samples, so launching queues nothing.
        launching.onExecute();
        assertNull(queue.getNextAction());

        rendererHasEnough.set(true);
        // The stream is still empty, but the renderer now has enough, so launching queues a Play.
        launching.onExecute();
        final Action play = queue.getNextAction();
        assertEquals(ActionType.Play, play.getActionType());
        // That queued Play takes the launching state to Playing.
        assertSame(PlaybackState.Playing, launching.getNextState(play));
    }

    /**
     * A proxy that answers null to every method, enough for collaborators these states don't drive
     * in these tests. A method returning a primitive would throw NullPointerException on that
     * null.
     */
    private static <T> T unused(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> null));
    }
}
