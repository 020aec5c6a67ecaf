package com.amazon.asxr.positano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.net.NetworkInfo;
import android.view.Surface;

import amazon.android.di.AppInitializationTracker;

import com.amazon.asxr.positano.reactivecache.ReactiveCache;
import com.amazon.asxr.positano.whispercache.PositanoWhisperCache;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.media.playback.ContentType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Player pre-warm as Unity sets it up: over Wi-Fi, a reactive cache prepares the catalog's title, and a later Load of
 * that title on the renderer gets the presentation that the presentation cache prepared then, which reaches READY.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (its own instrumented package): the application's singletons, the player and the presentation
// cache among them, outlive a test and would meet the other tests' in a shared one.
@Config(application = PositanoStartApplication.class,
        instrumentedPackages = "com.amazon.asxr.positano.presentation")
public class PositanoPrewarmTest {
    private static final String TITLE_ID = "B0EXAMPLE1";

    @Test
    public void aLoadOfThePreparedTitleUsesThePrewarmedPresentation() {
        final Application application = RuntimeEnvironment.getApplication();
        assertTrue(PositanoStart.step("application initialization", () -> {
            AppInitializationTracker.getInstance().waitUntilAfterApplicationInitializationUninterruptibly("Test");
            return "done";
        }));
        PositanoStart.signIn(application, PositanoStart.DEFAULT_ACCOUNT);
        // The reactive cache prepares over Wi-Fi only.
        PositanoStart.setActiveNetwork(application, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);

        assertTrue(PositanoStart.step("pre-warm", () -> {
            new PositanoWhisperCache(new ReactiveCache(application),
                    Identity.getInstance().getHouseholdInfo().getCurrentUser()).cacheTitle(TITLE_ID, ContentType.Feature, 0L);
            while (messagesSince(0, "prepareVideo: VideoSpecification{titleId=" + TITLE_ID).isEmpty()) {
                Thread.sleep(100);
            }
            return "prepared";
        }));

        final int before = ShadowLog.getLogs().size();
        final PositanoVideoRendererAndroidSurface renderer = new PositanoVideoRendererAndroidSurface();
        renderer.SetPrimarySurface(new Surface(new SurfaceTexture(0)));
        renderer.SetAdEnabledSurface(new Surface(new SurfaceTexture(0)));
        renderer.SetPlaybackParams(TITLE_ID, ContentType.Feature.ordinal(), 0L, "test-session");
        assertTrue(PositanoStart.step("Load", renderer::Load));
        assertTrue(PositanoStart.step("prepared", () -> {
            while (renderer.GetStatus() == PositanoVideoRenderer.MediaPlayerState.NOT_READY.ordinal()) {
                Thread.sleep(100);
            }
            return renderer.GetStatus();
        }));
        assertEquals(PositanoVideoRenderer.MediaPlayerState.READY.ordinal(), renderer.GetStatus());
        assertEquals(1, messagesSince(before, "Playback already prepared for VideoSpecification{titleId=" + TITLE_ID).size());
        assertTrue(messagesSince(before, "prepareVideo: ").isEmpty());
    }

    /** The device log's messages from the given index on that hold the text. */
    private static List<String> messagesSince(final int index, final String text) {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        return logs.subList(index, logs.size()).stream().map(item -> item.msg)
                .filter(msg -> msg != null && msg.contains(text)).collect(Collectors.toList());
    }
}
