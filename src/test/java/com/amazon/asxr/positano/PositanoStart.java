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
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.lanrira.player.AndroidPlayer;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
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

import standin.device.DeviceDecoders;
import standin.tiled.TiledStreamServer;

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
    /** The game object of Unity's tiled player. */
    private static final String TILED_GAME_OBJECT = "TiledVideo";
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

    @Test
    public void start() {
        startApplicationAndRenderer();
        startTiledPlayer();
    }

    /** The application, its activity and the renderer of a title; it ends early where the renderer stops. */
    private void startApplicationAndRenderer() {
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
    }

    /**
     * The 360° tiled player as Unity drives it, on the main looper: a surface, the configuration, a tiled DASH
     * stream served from this machine (stubs/standin/tiled), play, pause, seek and an audio track. The device's
     * decoders are Robolectric's pass-through codecs.
     */
    private void startTiledPlayer() {
        DeviceDecoders.install();
        final TiledStreamServer server;
        try {
            server = TiledStreamServer.start();
        } catch (final IOException e) {
            say("[tiled] stream server: %s", e);
            return;
        }
        final AndroidPlayer player = AndroidPlayer.instance();
        player.setContext(RuntimeEnvironment.getApplication());
        player.setGameObjectName(TILED_GAME_OBJECT);
        player.setSurface(new Surface(new SurfaceTexture(0)));
        player.setConfiguration("{\"PreferredLanguage\": \"en\", \"MaxVideoWidth\": 1920, \"MaxVideoHeight\": 1080,"
                + " \"MinBufferMs\": 1000, \"MaxBufferMs\": 2000}");
        player.setTileId("1");
        say("[unity] AndroidPlayer.instance(), setTileId(1): tile %s, quality group %s", player.getTileId(),
                player.getQualityGroupName());
        int mark = UnityPlayer.getSentMessages().size();
        player.prepare(server.getManifestUrl(), 0, false);
        say("[unity] prepare(%s, 0, false)", server.getManifestUrl());
        if (!awaitUnity(".onPlayerStateChanged(FALSE|STATE_READY)", mark) || !awaitUnity(".onRenderedFirstFrame(", mark)) {
            server.stop();
            return;
        }
        say("[unity] prepared: duration %d ms, position %d ms, isPlaying %b", player.getDuration(),
                player.getCurrentPosition(), player.isPlaying());
        mark = UnityPlayer.getSentMessages().size();
        player.setQualityGroupName("sd");
        player.play();
        for (int i = 0; i < 3; i++) {
            // The head's orientation (a quaternion), as Unity hands it on while the video plays: facing ahead.
            player.setOrientation(1f, 0f, 0f, 0f);
            runMainLooperFor(500);
            say("[unity] play(): position %d ms, isPlaying %b", player.getCurrentPosition(), player.isPlaying());
        }
        if (awaitUnity(".onDownstreamFormatChanged(1|sd)", mark)) {
            say("[unity] setQualityGroupName(sd): quality group %s now plays", player.getQualityGroupName());
        }
        player.pause();
        for (int i = 0; i < 2; i++) {
            runMainLooperFor(500);
            say("[unity] pause(): position %d ms, isPlaying %b", player.getCurrentPosition(), player.isPlaying());
        }
        mark = UnityPlayer.getSentMessages().size();
        player.seekTo(2500);
        if (awaitUnity(".onPlayerStateChanged(FALSE|STATE_READY)", mark)) {
            say("[unity] seekTo(2500): position %d ms", player.getCurrentPosition());
        }
        mark = UnityPlayer.getSentMessages().size();
        player.setAudioTrackId("de");
        player.enableAutoQuality();
        player.play();
        if (awaitUnity(".onAudioFormatChanged(de)", mark)) {
            say("[unity] setAudioTrackId(de): German audio plays from position %d ms; getAudioTrackId() \"%s\"",
                    player.getCurrentPosition(), player.getAudioTrackId());
        }
        if (awaitUnity(".onPlayerStateChanged(TRUE|STATE_ENDED)", mark)) {
            say("[unity] ended: position %d ms", player.getCurrentPosition());
        }
        mark = UnityPlayer.getSentMessages().size();
        player.setTileId("7");
        player.seekTo(0);
        awaitUnity(".onPlayerError(", mark);
        server.stop();
    }

    /** Runs the main looper, and with it the clock, for the time given, letting the player's threads run. */
    private static void runMainLooperFor(final long millis) {
        for (long run = 0; run < millis; run += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Runs the main looper until the tiled player's game object gets a message starting with the method given,
     * among those sent from the index given on; false, printed, when none comes within {@link #STEP_SECONDS}.
     */
    private static boolean awaitUnity(final String method, final int from) {
        final String prefix = TILED_GAME_OBJECT + method;
        for (long waited = 0; waited < TimeUnit.SECONDS.toMillis(STEP_SECONDS); waited += 10) {
            final List<String> messages = UnityPlayer.getSentMessages();
            for (int i = from; i < messages.size(); i++) {
                if (messages.get(i).startsWith(prefix)) {
                    return true;
                }
            }
            runMainLooperFor(10);
        }
        say("[tiled] no %s within %d s", prefix, STEP_SECONDS);
        return false;
    }
}
