package com.amazon.asxr.positano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import amazon.android.di.AppInitializationTracker;

import com.amazon.avod.media.playback.ContentType;

import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.device.ShadowDeviceMediaCodec;

/**
 * The catalog's title played through the renderer as Unity plays it, on the start's host (the web service stand-in,
 * a signed-in user, the device's decoders, DRM and native libraries): its trailer, without ads, plays; the feature
 * loads to READY and, once played, its pre-roll plays while the content holds at its start; then the content's position
 * moves on while the video decoder's output buffers go to the surface, and its duration is the manifest's.
 */
@RunWith(RobolectricTestRunner.class)
// A sandbox of its own (instrumenting the start's application class, which no other test does): the application's
// singletons outlive a test and would meet the other tests' in a shared one.
@Config(application = PositanoStartApplication.class,
        instrumentedPackages = "com.amazon.asxr.positano.PositanoStartApplication")
public class PositanoRendererPlaybackTest {
    @Test
    public void theCatalogsTitlePlaysThroughTheRenderer() {
        final Application application = RuntimeEnvironment.getApplication();
        assertTrue(PositanoStart.step("application initialization", () -> {
            AppInitializationTracker.getInstance().waitUntilAfterApplicationInitializationUninterruptibly("Test");
            return "done";
        }));
        PositanoStart.signIn(application, PositanoStart.DEFAULT_ACCOUNT);

        // The trailer has no pre-roll: its content is started while it still launches, and plays once launched.
        final PositanoVideoRendererAndroidSurface trailer = loadAndPlay(ContentType.Trailer);
        final AtomicLong trailerPosition = new AtomicLong();
        assertTrue(PositanoStart.step("trailer's position moves on", () -> {
            while (trailerPosition.get() < 1000) {
                Thread.sleep(100);
                trailerPosition.set(trailer.GetSeekPosition());
            }
            return trailerPosition.get();
        }));
        assertTrue(String.valueOf(trailerPosition.get()), trailerPosition.get() < 6000);
        assertTrue(PositanoStart.step("Stop", () -> {
            trailer.Stop();
            return trailer.GetStatus();
        }));

        final long buffersBefore = ShadowDeviceMediaCodec.getBuffersReleasedToSurface();
        final PositanoVideoRendererAndroidSurface renderer = loadAndPlay(ContentType.Feature);
        // The pre-roll plays first, while the primary content holds at its start.
        final AtomicLong positionDuringPreroll = new AtomicLong(-1);
        assertTrue(PositanoStart.step("pre-roll", () -> {
            while (!renderer.GetIsPlayingAds()) {
                Thread.sleep(10);
            }
            while (renderer.GetIsPlayingAds()) {
                positionDuringPreroll.accumulateAndGet(renderer.GetSeekPosition(), Math::max);
                Thread.sleep(50);
            }
            return positionDuringPreroll.get();
        }));
        assertEquals(0, positionDuringPreroll.get());
        assertTrue(PositanoStart.step("position moves on", () -> {
            while (renderer.GetSeekPosition() < 1000) {
                Thread.sleep(100);
            }
            return renderer.GetSeekPosition();
        }));
        assertTrue(ShadowDeviceMediaCodec.getBuffersReleasedToSurface() > buffersBefore);
        // The duration is the primary manifest's.
        assertEquals(6000, renderer.GetDuration());
    }

    private static PositanoVideoRendererAndroidSurface loadAndPlay(final ContentType contentType) {
        final PositanoVideoRendererAndroidSurface renderer = new PositanoVideoRendererAndroidSurface();
        renderer.SetPrimarySurface(new Surface(new SurfaceTexture(0)));
        renderer.SetAdEnabledSurface(new Surface(new SurfaceTexture(0)));
        renderer.SetPlaybackParams("B0EXAMPLE1", contentType.ordinal(), 0L, "test-session");
        assertTrue(PositanoStart.step("Load", renderer::Load));
        assertTrue(PositanoStart.step("prepared", () -> {
            while (renderer.GetStatus() == PositanoVideoRenderer.MediaPlayerState.NOT_READY.ordinal()) {
                Thread.sleep(100);
            }
            return renderer.GetStatus();
        }));
        assertEquals(PositanoVideoRenderer.MediaPlayerState.READY.ordinal(), renderer.GetStatus());
        assertTrue(PositanoStart.step("Play", () -> {
            renderer.Play();
            return renderer.GetStatus();
        }));
        return renderer;
    }
}
