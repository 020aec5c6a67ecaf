package com.amazon.asxr.positano;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import amazon.android.di.AppInitializationTracker;

import com.amazon.asxr.positano.utils.PlaybackUtils;
import com.amazon.asxr.positano.whispercache.WhisperCacheListManager;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.playback.DeviceDecoders;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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
@Config(application = PositanoStartApplication.class)
public class PositanoStart {
    /** The title to pre-cache and play, unless named by the system property {@code positano.title}. */
    private static final String DEFAULT_TITLE_ID = "B0EXAMPLE1";
    /** The account the user signs in with, unless named by {@code positano.account}; empty: no sign-in. */
    static final String DEFAULT_ACCOUNT = "viewer@example.com";
    private static final String PASSWORD = "positano";
    /** The customer attributes that the sign-in brings: country of residence and marketplace (the catalog's US). */
    private static final String COUNTRY_OF_RESIDENCE = "US";
    private static final String MARKETPLACE = "ATVPDKIKX0DER";
    /** Where the sign-in client's results carry the account's directed id. */
    private static final String KEY_DIRECTED_ID = "com.amazon.dcp.sso.property.account.acctId";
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
    static boolean step(final String call, final Callable<Object> body) {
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

    /**
     * The user's part on the device: signs in with the account (name and password; the sign-in brings the customer
     * attributes PFM and COR), which the sign-in client announces with the account-added broadcast; then the
     * device runs the job that the app's receiver scheduled for it. An empty account leaves the device signed out.
     */
    static void signIn(@Nonnull final Application application, @Nonnull final String account) {
        if (account.isEmpty()) {
            say("[device] sign-in: none (no account registered)");
            return;
        }
        final Bundle attributes = new Bundle();
        attributes.putString("COR", COUNTRY_OF_RESIDENCE);
        attributes.putString("PFM", MARKETPLACE);
        final Bundle options = new Bundle();
        options.putString(AccountManager.KEY_ACCOUNT_NAME, account);
        options.putString(AccountManager.KEY_PASSWORD, PASSWORD);
        options.putBundle(MAPAccountManager.KEY_INITIAL_ATTRIBUTES, attributes);
        if (step("[device] sign-in: MAPAccountManager.registerAccount(" + account + ", COR " + COUNTRY_OF_RESIDENCE
                + ", PFM " + MARKETPLACE + ")", () -> new MAPAccountManager(application)
                        .registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, options, null).get()
                        .getString(KEY_DIRECTED_ID))) {
            // The broadcast reaches the app's receiver on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            runScheduledJobs(application);
        }
    }

    /**
     * The device's job scheduler: starts each job scheduled with it (its constraints are met here at once) on the
     * main thread, as the device does, and waits until the job service reports it finished.
     */
    private static void runScheduledJobs(@Nonnull final Context context) {
        final JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (final JobInfo job : scheduler.getAllPendingJobs()) {
            scheduler.cancel(job.getId());
            final JobService service;
            try {
                service = Robolectric.buildService(Class.forName(job.getService().getClassName())
                        .asSubclass(JobService.class)).create().get();
            } catch (final ClassNotFoundException e) {
                say("[device] job %s: no such service", job.getService().getClassName());
                continue;
            }
            final JobParameters parameters = ReflectionHelpers.callConstructor(JobParameters.class,
                    ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                    ClassParameter.from(int.class, job.getId()),
                    ClassParameter.from(PersistableBundle.class, job.getExtras()),
                    ClassParameter.from(Bundle.class, job.getTransientExtras()),
                    ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(Uri[].class, null),
                    ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
            final boolean working = service.onStartJob(parameters);
            step("[device] JobScheduler runs " + service.getClass().getSimpleName() + " " + job.getExtras(), () -> {
                while (working && !shadowOf(service).getIsJobFinished()) {
                    Thread.sleep(50);
                }
                return "finished";
            });
        }
    }

    /** Prints who the app's Identity knows as signed in, and the territory and locale its startup config gave. */
    private static void sayHouseholdAndTerritory() {
        step("[android] Identity.getHouseholdInfo().getCurrentUser()", () -> {
            final Optional<User> user = Identity.getInstance().getHouseholdInfo().getCurrentUser();
            return user.isPresent() ? "signed in: " + user.get().getAccountId() + " (" + user.get().getRole() + ")"
                    : "signed out (no current user)";
        });
        step("[android] territory and locale (GetAppStartupConfig)", () -> {
            final HouseholdInfo household = Identity.getInstance().getHouseholdInfo();
            return "video country of record " + household.getVideoCountryOfRecordString().orNull() + ", marketplace "
                    + household.getAvMarketplace().orNull() + ", locale "
                    + TerritoryConfig.getInstance().getUxLocale().orNull();
        });
    }

    @Test
    public void start() {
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

        // The user's part: a sign-in on the device.
        signIn(application, System.getProperty("positano.account", DEFAULT_ACCOUNT));
        sayHouseholdAndTerritory();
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
            final VideoSpecification specification =
                    PlaybackUtils.createVideoSpec(titleId, ContentType.Feature, TimeSpan.ZERO, TimeSpan.ZERO);
            final CacheRequest request = CacheRequest.newBuilder(user.get())
                    .setVideoSpecification(specification)
                    .setSource("PositanoStart")
                    .build();
            WhisperCacheListManager.getInstance().cacheTitleList(ImmutableList.of(request));
            return "queued: " + specification;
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
