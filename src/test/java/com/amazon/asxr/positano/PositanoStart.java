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
import com.amazon.avod.core.ApplicationComponents;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
    private static final long WAIT_SECONDS = 60;

    public static void main(final String[] args) {
        final Result result = new JUnitCore().run(PositanoStart.class);
        for (final Failure failure : result.getFailures()) {
            System.out.println("[start] failed: " + failure.getMessage());
            failure.getException().printStackTrace(System.out);
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static void say(final String format, final Object... args) {
        System.out.println(String.format(format, args));
    }

    /** Runs the main thread's queue until the condition holds or the time is up. */
    private static boolean idleUntil(final java.util.function.BooleanSupplier condition, final long seconds) {
        final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /**
     * Names the party this machine lacks that stopped a step, from the throwable and its causes, and where: the
     * first frame of the project's code.
     */
    static String missingParty(final Throwable thrown) {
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
        return party + " at " + firstOwnFrame(thrown);
    }

    private static String firstOwnFrame(final Throwable thrown) {
        for (Throwable t = thrown; t != null; t = t.getCause()) {
            for (final StackTraceElement frame : t.getStackTrace()) {
                final String name = frame.getClassName();
                if ((name.startsWith("com.amazon.") || name.startsWith("amazon.") || name.startsWith("com.valvovik.")
                        || name.startsWith("com.lanrira.")) && !name.startsWith(PositanoStart.class.getName())) {
                    return frame.toString();
                }
            }
        }
        return "(no frame of the app)";
    }

    @Test
    public void start() {
        // Android's part: the application and its initialization, then the launcher activity.
        final Application application = RuntimeEnvironment.getApplication();
        say("[android] %s created from the manifest; onCreate done", application.getClass().getName());
        final boolean initialized = idleUntil(() -> AppInitializationTracker.getInstance().isInitialized(), WAIT_SECONDS);
        say("[android] application initialization (injection, pre- and post-injection steps): %s",
                initialized ? "complete" : "not complete after " + WAIT_SECONDS + " s");
        try {
            ApplicationComponents.getInstance().waitForFullInitialization();
            say("[android] ApplicationComponents: full initialization complete");
        } catch (final RuntimeException e) {
            say("[android] ApplicationComponents: stops: %s", missingParty(e));
        }

        final PositanoUnityPlayerActivity activity =
                Robolectric.buildActivity(PositanoUnityPlayerActivity.class).setup().get();
        say("[android] %s launched; window FLAG_SECURE: %b", activity.getClass().getSimpleName(),
                (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Unity's part.
        say("[unity] PositanoLocaleUtils.getDefaultLocaleList() -> %s",
                Arrays.toString(PositanoLocaleUtils.getDefaultLocaleList()));

        final int permission = PositanoRuntimePermission.checkPermission(activity, Manifest.permission.RECORD_AUDIO);
        say("[unity] PositanoRuntimePermission.checkPermission(activity, RECORD_AUDIO) -> %d (%s)", permission,
                permission == PackageManager.PERMISSION_GRANTED ? "granted" : "not granted");

        final String titleId = System.getProperty("positano.title", DEFAULT_TITLE_ID);
        cacheTitleList(titleId);
        loadAndPlay(titleId);
    }

    private static void cacheTitleList(final String titleId) {
        final Optional<User> user = Identity.getInstance().getHouseholdInfo().getCurrentUser();
        if (!user.isPresent()) {
            say("[unity] WhisperCacheListManager.cacheTitleList([%s]): stops: the cache requests need the signed-in "
                    + "user, and no account is registered with the sign-in client (stand-in, accounts on the device "
                    + "only) at %s", titleId, "com.amazon.avod.identity.HouseholdInfo.getCurrentUser");
            return;
        }
        try {
            final VideoSpecification specification = VideoSpecification.newBuilder()
                    .setTitleId(titleId)
                    .setContentType(ContentType.Feature)
                    .build();
            final CacheRequest request = CacheRequest.newBuilder(user.get())
                    .setVideoSpecification(specification)
                    .setSource("PositanoStart")
                    .build();
            WhisperCacheListManager.getInstance().cacheTitleList(ImmutableList.of(request));
            say("[unity] WhisperCacheListManager.cacheTitleList([%s]) -> queued", titleId);
        } catch (final RuntimeException | LinkageError e) {
            say("[unity] WhisperCacheListManager.cacheTitleList([%s]): stops: %s", titleId, missingParty(e));
        }
    }

    private static void loadAndPlay(final String titleId) {
        final PositanoVideoRendererAndroidSurface renderer;
        try {
            renderer = new PositanoVideoRendererAndroidSurface();
        } catch (final RuntimeException | LinkageError e) {
            say("[unity] new PositanoVideoRendererAndroidSurface(): stops: %s", missingParty(e));
            return;
        }
        final Surface surface = new Surface(new SurfaceTexture(0));
        renderer.SetPrimarySurface(surface);
        renderer.SetPlaybackParams(titleId, ContentType.Feature.ordinal(), 0L, "start-session");
        try {
            say("[unity] renderer.Load() with %s -> %b", titleId, renderer.Load());
        } catch (final Exception | LinkageError e) {
            say("[unity] renderer.Load() with %s: stops: %s", titleId, missingParty(e));
            return;
        }
        idleUntil(() -> renderer.GetStatus() != PositanoVideoRenderer.MediaPlayerState.NOT_READY.ordinal(), WAIT_SECONDS);
        say("[unity] renderer.GetStatus() -> %s, GetError() -> %d",
                PositanoVideoRenderer.MediaPlayerState.values()[renderer.GetStatus()], renderer.GetError());
        renderer.Play();
        say("[unity] renderer.Play(); GetStatus() -> %s",
                PositanoVideoRenderer.MediaPlayerState.values()[renderer.GetStatus()]);
    }
}
