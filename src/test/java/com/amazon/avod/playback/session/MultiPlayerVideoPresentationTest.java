/*
 * Builds a MultiPlayerVideoPresentation from recording subclasses, interface proxies and
 * constructor-less instances, then hands it one set of rendering settings. A shared call list then
 * shows the order: the ad state machine got the settings first, the primary player second, and
 * only then was the session started.
 */
package com.amazon.avod.playback.session;

import static org.junit.Assert.assertEquals;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.AdEnabledPlaybackStateMachine;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad-enabled presentation of the player lifecycle based session, given its rendering settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiPlayerVideoPresentationTest {
    /**
     * Shared by the recording subclasses and the proxies, since none of them holds a reference to
     * the test; the thread-safe list keeps the record whole even if a call comes from another
     * thread.
     */
    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @Test
    public void theSingleSettingsReachTheAdStateMachineBeforeTheSessionStarts() throws Exception {
        final PlaybackSession session = stub(PlaybackSession.class, "session start");
        final MultiPlayerVideoPresentation presentation = new MultiPlayerVideoPresentation(session,
                allocate(VideoSpecification.class), allocate(RecordingPrimaryPlayer.class),
                stub(VideoPresentationEventReporter.class, null), stub(DiagnosticsController.class, null),
                new VideoPlayerLifecyleEventHandler(), new VerificationLogger(), null, new AdEnabledVideoPlayer(),
                allocate(RecordingStateMachine.class), allocate(VideoOptions.class));

        // The only call made on the presentation, so every entry in CALLS comes from this one
        // call.
        presentation.setRenderingSettings(new VideoRenderingSettings(new Surface(new SurfaceTexture(1))));

        // List equality compares element by element in order, so the same three entries in another
        // order fail, and so would a repeated entry.
        assertEquals(Arrays.asList("state machine settings", "primary player settings", "session start"), CALLS);
    }

    /** The ad state machine; only what it is given is noted. */
    static class RecordingStateMachine extends AdEnabledPlaybackStateMachine {
        RecordingStateMachine() {
            // Never runs here, because allocate creates the instance without calling any
            // constructor.
            super(null, null, null, null, null, null, null, null);
        }

        @Override
        public void setRenderingSettings(final VideoRenderingSettings settings) {
            // Only records the call; the real method is not invoked, so the settings go no
            // further.
            CALLS.add("state machine settings");
        }
    }

    /** The primary player; only what it is given is noted. */
    static class RecordingPrimaryPlayer extends AmazonVideoPlayer {
        RecordingPrimaryPlayer() {
            // The nulls only fill the superclass constructor's parameter list; allocate skips this
            // constructor as well.
            super(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        }

        @Override
        public void setRenderingSettings(final VideoRenderingSettings settings) {
            CALLS.add("primary player settings");
        }
    }

    /** An interface that notes the call of its start method, if named, and answers the rest with nothing. */
    private static <T> T stub(final Class<T> type, final String startCall) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // Matches on the name alone, so any overload of start is recorded, but only on a stub
            // that was given a label.
            if (startCall != null && method.getName().equals("start")) {
                CALLS.add(startCall);
            }
            // A proxy that returns null for a boolean method fails when the value is unboxed, so
            // boolean methods answer false; other methods get null.
            return method.getReturnType() == boolean.class ? false : null;
        }));
    }

    /** An instance whose constructor does not run. */
    private static <T> T allocate(final Class<T> type) throws Exception {
        // Reads the static theUnsafe field of sun.misc.Unsafe through reflection, so the class is
        // never named at compile time.
        final java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        final Object unsafe = field.get(null);
        // allocateInstance makes an object with every field at its default and runs no
        // constructor, not even the superclass's.
        return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
    }
}
