package com.amazon.asxr.positano;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import amazon.android.di.AppInitializationTracker;

import com.amazon.asxr.positano.whispercache.WhisperCacheListManager;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.playback.DeviceDecoders;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.device.ShadowDeviceMediaCodec;

/**
 * The start command (README, "Start"). Robolectric, as Android's host, creates {@link PositanoApplication} from the
 * manifest and lets its initialization run, then launches {@link PositanoUnityPlayerActivity}. Then it does Unity's
 * part: the calls that Unity's scripts make on the app's classes (locale list, permission check, a title list to
 * pre-cache, a renderer loaded with a title and played), printing what comes back. Where the start can't go on
 * here for want of a party this machine lacks (native libraries, DRM, media codecs, the web services), it prints
 * which and where. Not a test: surefire's patterns leave it out; {@link #main} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PositanoApplication.class)
public class PositanoStart {
    /** The title to pre-cache and play, unless named by the system property {@code positano.title}. */
    private static final String DEFAULT_TITLE_ID = "B0EXAMPLE1";
    /** How long a step may wait for the app before the start reports where it waits and goes on. */
    private static final long STEP_SECONDS = 30;

    public static void main(final String[] args) {
        final Result result = new JUnitCore().run(PositanoStart.class);
        for (final Failure failure : result.getFailures()) {
            System.out.println("[start] failed: " + failure.getMessage());
            failure.getException().printStackTrace(System.out);
        }
        // Threads of the app that still wait on the parties missing here would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void say(final String format, final Object... args) {
        System.out.println(String.format(format, args));
    }

    /**
     * Runs one call as Unity's scripts do, off the main thread, while the main thread's queue is run here; prints
     * what it returns, or where it stops, or where it still waits after {@link #STEP_SECONDS}.
     */
    private static boolean step(final String call, final Callable<Object> body) {
        final AtomicReference<Object> returned = new AtomicReference<>();
        final AtomicReference<Throwable> thrown = new AtomicReference<>();
        final Thread thread = new Thread(() -> {
            try {
                returned.set(String.valueOf(body.call()));
            } catch (final Throwable t) {
                thrown.set(t);
            }
        }, "Unity:" + call);
        thread.setDaemon(true);
        thread.start();
        final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(STEP_SECONDS);
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                thread.join(50);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (thread.isAlive()) {
            say("%s: still waiting after %d s at %s", call, STEP_SECONDS, firstOwnFrame(thread.getStackTrace()));
            sayWhereInitializationWaits();
            return false;
        } else if (thrown.get() != null) {
            say("%s: stops: %s", call, missingParty(thrown.get()));
            return false;
        }
        say("%s -> %s", call, returned.get());
        return true;
    }

    /** Prints where the app's initialization threads wait: the first frame of the app's code that waits. */
    private static void sayWhereInitializationWaits() {
        for (final java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            final StackTraceElement[] stack = entry.getValue();
            boolean initializing = false;
            for (final StackTraceElement frame : stack) {
                initializing |= frame.getClassName().startsWith("amazon.android.di.internal.DependencyInjectingInitializer")
                        || frame.getClassName().startsWith("com.amazon.avod.core.ApplicationComponents");
            }
            if (!initializing) {
                continue;
            }
            for (final StackTraceElement frame : stack) {
                final String name = frame.getClassName();
                if (firstOwnFrame(new StackTraceElement[] {frame}).isEmpty()
                        || name.startsWith("amazon.android.di.AppInitializationTracker")
                        || name.startsWith("com.amazon.avod.util.InitializationLatch")) {
                    continue;
                }
                say("    thread %s waits at %s", entry.getKey().getName(), frame);
                break;
            }
        }
    }

    /**
     * Names the party this machine lacks that stopped a step, from the throwable and its causes, and where: the
     * first frame of the project's code.
     */
    private static String missingParty(final Throwable thrown) {
        String party = null;
        for (Throwable t = thrown; t != null && party == null; t = t.getCause()) {
            final String text = t.getClass().getName() + " " + t.getMessage();
            if (t instanceof UnsatisfiedLinkError) {
                party = "native library (" + t.getMessage() + ")";
            } else if (text.contains("MediaDrm") || text.contains("UnsupportedScheme") || text.contains("Drm")) {
                party = "DRM (" + t + ")";
            } else if (text.contains("MediaCodec") || text.contains("codec")) {
                party = "media codecs (" + t + ")";
            } else if (t instanceof java.net.UnknownHostException || t instanceof java.net.ConnectException
                    || t instanceof java.net.SocketTimeoutException || t instanceof javax.net.ssl.SSLException) {
                party = "web services (" + t + ")";
            }
        }
        if (party == null) {
            party = thrown.toString();
        }
        for (Throwable t = thrown; t != null; t = t.getCause()) {
            final String frame = firstOwnFrame(t.getStackTrace());
            if (!frame.isEmpty()) {
                return party + " at " + frame;
            }
        }
        return party;
    }

    private static String firstOwnFrame(final StackTraceElement[] stack) {
        for (final StackTraceElement frame : stack) {
            final String name = frame.getClassName();
            if ((name.startsWith("com.amazon.") || name.startsWith("amazon.") || name.startsWith("com.valvovik.")
                    || name.startsWith("com.lanrira.")) && !name.startsWith(PositanoStart.class.getName())) {
                return frame.toString();
            }
        }
        return "";
    }

    /**
     * The device's part of the media system: its AVC and AAC decoders (with their secure variants) and its secure
     * display. Runs before the media system resolves its renderer scheme.
     */
    static void registerDeviceDecoders() {
        DeviceDecoders.register();
    }

    /** Prints the media system's renderer scheme once it has initialized, or where it waits. */
    private static void reportMediaSystem() {
        step("[android] media system initialization (renderer scheme, native libraries, DRM)", () -> {
            final MediaSystem mediaSystem = MediaSystem.getInstance();
            mediaSystem.waitOnInitializationUninterruptibly();
            return "initialized; renderer schemes " + mediaSystem.getRendererSchemeController().getOrderedRendererSchemes()
                    .stream().map(scheme -> scheme.getSchemeType().toString()).collect(java.util.stream.Collectors.toList());
        });
    }

    /**
     * Watches the title play for a few seconds: the renderer's position (GetSeekPosition) and the video output
     * buffers that the decoder released to the surface. Then loads a title the catalog lacks, which ends in the
     * renderer's error callback.
     */
    private static void watchPlaybackAndLoadMissingTitle(@javax.annotation.Nonnull final PositanoVideoRendererAndroidSurface player) {
        step("[unity] renderer.GetSeekPosition() while playing", () -> {
            final long startPosition = player.GetSeekPosition();
            final long startBuffers = ShadowDeviceMediaCodec.getBuffersReleasedToSurface();
            final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(8);
            long position = startPosition;
            while (System.currentTimeMillis() < end && position <= startPosition + 1000) {
                Thread.sleep(200);
                position = player.GetSeekPosition();
            }
            return String.format("%d ms -> %d ms; video output buffers released to the surface: %d; status %s",
                    startPosition, position, ShadowDeviceMediaCodec.getBuffersReleasedToSurface() - startBuffers,
                    PositanoVideoRenderer.MediaPlayerState.values()[player.GetStatus()]);
        });
        final String missingTitleId = System.getProperty("positano.missingTitle", "B0MISSING0");
        final PositanoVideoRendererAndroidSurface missing = new PositanoVideoRendererAndroidSurface();
        missing.SetPrimarySurface(new Surface(new SurfaceTexture(0)));
        missing.SetAdEnabledSurface(new Surface(new SurfaceTexture(0)));
        missing.SetPlaybackParams(missingTitleId, ContentType.Feature.ordinal(), 0L, "start-session-missing");
        step("[unity] renderer.Load() with " + missingTitleId + " (not in the catalog)", () -> {
            missing.Load();
            while (missing.GetStatus() == PositanoVideoRenderer.MediaPlayerState.NOT_READY.ordinal()) {
                Thread.sleep(100);
            }
            return PositanoVideoRenderer.MediaPlayerState.values()[missing.GetStatus()] + ", GetError() "
                    + missing.GetError();
        });
    }

    @Test
    public void start() {
        registerDeviceDecoders();
        // Android's part: the application and its initialization, then the launcher activity.
        final Application application = RuntimeEnvironment.getApplication();
        say("[android] %s created from the manifest; onCreate done", application.getClass().getName());
        step("[android] application injection (pre-injection initialization: R mapping, MAP, events, sync, "
                + "downloads, experiments, media system, metrics)", () -> {
                    AppInitializationTracker.getInstance().waitUntilAfterApplicationInjectionUninterruptibly("Start");
                    return "done";
                });
        step("[android] application initialization (post-injection: visibility, localization)", () -> {
            AppInitializationTracker.getInstance().waitUntilAfterApplicationInitializationUninterruptibly("Start");
            return "done";
        });

        reportMediaSystem();

        final PositanoUnityPlayerActivity activity =
                Robolectric.buildActivity(PositanoUnityPlayerActivity.class).setup().get();
        say("[android] %s launched; window FLAG_SECURE: %b", activity.getClass().getSimpleName(),
                (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Unity's part.
        step("[unity] PositanoLocaleUtils.getDefaultLocaleList()",
                () -> Arrays.toString(PositanoLocaleUtils.getDefaultLocaleList()));
        step("[unity] PositanoRuntimePermission.checkPermission(activity, RECORD_AUDIO)", () -> {
            final int permission = PositanoRuntimePermission.checkPermission(activity, Manifest.permission.RECORD_AUDIO);
            return permission + (permission == PackageManager.PERMISSION_GRANTED ? " (granted)" : " (not granted)");
        });

        final String titleId = System.getProperty("positano.title", DEFAULT_TITLE_ID);
        step("[unity] WhisperCacheListManager.cacheTitleList([" + titleId + "])", () -> {
            final Optional<User> user = Identity.getInstance().getHouseholdInfo().getCurrentUser();
            if (!user.isPresent()) {
                return "not queued: a cache request needs the signed-in user, and no account is registered with the "
                        + "sign-in client (stand-in: accounts on the device only)";
            }
            final VideoSpecification specification = VideoSpecification.newBuilder()
                    .setTitleId(titleId)
                    .setContentType(ContentType.Feature)
                    .build();
            final CacheRequest request = CacheRequest.newBuilder(user.get())
                    .setVideoSpecification(specification)
                    .setSource("PositanoStart")
                    .build();
            WhisperCacheListManager.getInstance().cacheTitleList(ImmutableList.of(request));
            return "queued";
        });

        final AtomicReference<PositanoVideoRendererAndroidSurface> renderer = new AtomicReference<>();
        step("[unity] new PositanoVideoRendererAndroidSurface()", () -> {
            renderer.set(new PositanoVideoRendererAndroidSurface());
            return "created";
        });
        if (renderer.get() == null) {
            return;
        }
        final PositanoVideoRendererAndroidSurface player = renderer.get();
        player.SetPrimarySurface(new Surface(new SurfaceTexture(0)));
        player.SetAdEnabledSurface(new Surface(new SurfaceTexture(0)));
        player.SetPlaybackParams(titleId, ContentType.Feature.ordinal(), 0L, "start-session");
        if (!step("[unity] renderer.Load() with " + titleId, () -> player.Load())) {
            return;
        }
        step("[unity] renderer.GetStatus() once prepared", () -> {
            while (player.GetStatus() == PositanoVideoRenderer.MediaPlayerState.NOT_READY.ordinal()) {
                Thread.sleep(100);
            }
            return PositanoVideoRenderer.MediaPlayerState.values()[player.GetStatus()] + ", GetError() "
                    + player.GetError();
        });
        step("[unity] renderer.Play()", () -> {
            player.Play();
            return "status " + PositanoVideoRenderer.MediaPlayerState.values()[player.GetStatus()];
        });
        watchPlaybackAndLoadMissingTitle(player);
    }
}
