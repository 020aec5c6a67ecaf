package com.amazon.asxr.positano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.di.AppInitializationTracker;

import com.amazon.asxr.positano.ads.AdEventListener;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The catalog's title played through the renderer with the server's dependency-graph player lifecycle switched on (the
 * two device config keys, stored as GetAppStartupConfig stores them): the ad break at 0 begins and ends, then the
 * content's position moves on; Stop() ends it, and the title loads again.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (its own instrumented package): the application's singletons outlive a test and would meet the
// other tests' in a shared one.
@Config(application = PositanoStartApplication.class,
        instrumentedPackages = "com.amazon.avod.playback.session.workflow")
public class PositanoDependencyGraphPlaybackTest {
    @Test
    public void theTitlePlaysThroughTheDependencyGraphLifecycle() {
        final Application application = RuntimeEnvironment.getApplication();
        assertTrue(PositanoStart.step("application initialization", () -> {
            AppInitializationTracker.getInstance().waitUntilAfterApplicationInitializationUninterruptibly("Test");
            return "done";
        }));
        PositanoStart.signIn(application, PositanoStart.DEFAULT_ACCOUNT);
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER).getSharedPreferences().edit()
                .putString("playback_isDependencyGraphLifecycleEnabled", "true")
                .putString("playback_isDependencyGraphLifecycleEnabled_hardoff", "false")
                .commit();
        assertTrue(PlayerLifecycleConfig.getInstance().isDAGBasedPlaybackEnabled());

        final List<String> adEvents = new CopyOnWriteArrayList<>();
        final AdEventListener adEventListener = recording(adEvents);
        final PositanoVideoRendererAndroidSurface renderer = load(adEventListener);
        assertEquals(0, renderer.GetAdBreakStartTimesMs()[0]);
        assertTrue(PositanoStart.step("Play, the pre-roll, then the content's position moves on", () -> {
            renderer.Play();
            while (adEvents.size() < 2 || renderer.GetIsPlayingAds() || renderer.GetSeekPosition() < 1000) {
                Thread.sleep(100);
            }
            return adEvents;
        }));
        assertEquals(List.of("begin", "end"), adEvents);
        assertTrue(PositanoStart.step("Stop", () -> {
            renderer.Stop();
            return renderer.GetStatus();
        }));
        assertEquals(PositanoVideoRenderer.MediaPlayerState.END.ordinal(), renderer.GetStatus());
        load(adEventListener);
    }

    /** An ad event listener that adds "begin", "error" and "end" to the list as the renderer reports them. */
    static AdEventListener recording(final List<String> adEvents) {
        return new AdEventListener() {
            @Override
            public void onAdBreakError() {
                adEvents.add("error");
            }

            @Override
            public void onBeginAdBreak(final long durationMs) {
                adEvents.add("begin");
            }

            @Override
            public void onEndAdBreak() {
                adEvents.add("end");
            }
        };
    }

    /** A renderer given its surfaces, the ad event listener and the title, loaded: READY. */
    static PositanoVideoRendererAndroidSurface load(final AdEventListener adEventListener) {
        final PositanoVideoRendererAndroidSurface renderer = new PositanoVideoRendererAndroidSurface();
        renderer.AddAdEventListener(adEventListener);
        renderer.SetPrimarySurface(new Surface(new SurfaceTexture(0)));
        renderer.SetAdEnabledSurface(new Surface(new SurfaceTexture(0)));
        renderer.SetPlaybackParams("B0EXAMPLE1", ContentType.Feature.ordinal(), 0L, "test-session");
        assertTrue(PositanoStart.step("Load, prepared", () -> {
            renderer.Load();
            while (renderer.GetStatus() == PositanoVideoRenderer.MediaPlayerState.NOT_READY.ordinal()) {
                Thread.sleep(100);
            }
            return renderer.GetStatus();
        }));
        assertEquals(PositanoVideoRenderer.MediaPlayerState.READY.ordinal(), renderer.GetStatus());
        return renderer;
    }
}
