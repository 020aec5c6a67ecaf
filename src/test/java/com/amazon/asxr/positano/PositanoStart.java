package com.amazon.asxr.positano;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SyncResult;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.LocaleList;
import android.os.Message;
import android.os.Messenger;
import android.os.PersistableBundle;
import android.app.job.JobService;
import android.content.Context;
import android.provider.Settings;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import amazon.android.di.AppInitializationTracker;

import com.amazon.asnext.metrics.pinpoint.PinpointManagerImpl;
import com.amazon.asxr.positano.api.WhisperCacheAPI;
import com.amazon.asxr.positano.download.DownloadConnectionEventListener;
import com.amazon.asxr.positano.download.PositanoDownloadManagerImpl;
import com.amazon.asxr.positano.identity.MAPAccountManagerWrapper;
import com.amazon.asxr.positano.metrics.PositanoMetricsFactory;
import com.amazon.asxr.positano.reactivecache.ReactiveCache;
import com.amazon.asxr.positano.service.PositanoService;
import com.amazon.asxr.positano.utils.PlaybackUtils;
import com.amazon.asxr.positano.whispercache.PositanoWhisperCache;
import com.amazon.asxr.positano.ads.AdEventListener;
import com.amazon.asxr.positano.subtitles.StreamingSubtitlesListener;
import com.amazon.asxr.positano.whispercache.WhisperCacheListManager;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.config.TerritoryConfig;
import com.amazon.avod.identity.AVODMAPBroadcastProcessingJobService;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.sync.RequestSyncJobService;
import com.amazon.avod.sync.SyncAdapterService;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.device.crashmanager.CrashDetectionHelper;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.RegistrationType;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultiset;
import com.google.common.collect.ImmutableSet;
import com.lanrira.player.AndroidPlayer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.device.DeviceDecoders;
import standin.device.DeviceMediaPlayer;
import standin.device.ShadowDeviceMediaCodec;
import standin.webservice.EventsService;
import standin.webservice.VideoServiceStandIn;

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
    /** The live channel to play, unless named by the system property {@code positano.liveTitle}. */
    private static final String DEFAULT_LIVE_TITLE_ID = "B0LIVE0001";
    /** The game object of Unity's tiled player. */
    private static final String TILED_GAME_OBJECT = "TiledVideo";
    /** The account the user signs in with, unless named by {@code positano.account}; empty: no sign-in. */
    public static final String DEFAULT_ACCOUNT = "viewer@example.com";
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
    public static boolean step(final String call, final Callable<Object> body) {
        sayDeadThreads();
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
        long last = System.currentTimeMillis();
        while (thread.isAlive() && System.currentTimeMillis() < end) {
            // The device's clock runs as time passes, and the main thread runs what falls due.
            final long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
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

    /** How many of the crashes in the log the start has printed. */
    private static int sCrashesShown;

    /** Prints the threads that died since the last step, as the device's log has them (tag AndroidRuntime). */
    private static void sayDeadThreads() {
        final List<ShadowLog.LogItem> crashes = ShadowLog.getLogsForTag("AndroidRuntime");
        for (; sCrashesShown < crashes.size(); sCrashesShown++) {
            final ShadowLog.LogItem crash = crashes.get(sCrashesShown);
            say("[log] %s: %s", crash.msg, crash.throwable == null ? "" : missingParty(crash.throwable));
        }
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
     * The user's part on the device: signs in with the account (name and password; the sign-in brings the customer
     * attributes PFM and COR), which the sign-in client announces with the account-added broadcast; then the
     * device runs the job that the app's receiver scheduled for it. An empty account leaves the device signed out.
     */
    public static void signIn(@Nonnull final Application application, @Nonnull final String account) {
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
        if (!step("[device] sign-in: MAPAccountManager.registerAccount(" + account + ", COR " + COUNTRY_OF_RESIDENCE
                + ", PFM " + MARKETPLACE + ")", () -> new MAPAccountManager(application)
                        .registerAccount(RegistrationType.WITH_LOGIN_CREDENTIALS, options, null).get()
                        .getString(KEY_DIRECTED_ID))) {
            return;
        }
        step("[android] JobScheduler runs the AVODMAPBroadcastProcessingJobService that the account-added broadcast "
                + "scheduled", () -> {
                    // The broadcast reaches the app's receiver on the main thread, which the step runs.
                    final JobScheduler scheduler = application.getSystemService(JobScheduler.class);
                    JobInfo job = null;
                    while (job == null) {
                        for (final JobInfo pending : scheduler.getAllPendingJobs()) {
                            if (pending.getService().getClassName()
                                    .equals(AVODMAPBroadcastProcessingJobService.class.getName())) {
                                job = pending;
                            }
                        }
                        Thread.sleep(50);
                    }
                    final JobInfo scheduled = job;
                    scheduler.cancel(scheduled.getId());
                    final JobService service = onMain(() -> {
                        final JobService created =
                                Robolectric.buildService(AVODMAPBroadcastProcessingJobService.class).create().get();
                        created.onStartJob(jobParameters(scheduled));
                        return created;
                    });
                    while (!shadowOf(service).getIsJobFinished()) {
                        Thread.sleep(50);
                    }
                    return "job " + scheduled.getId() + " " + scheduled.getExtras() + " finished";
                });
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
            final boolean working = service.onStartJob(jobParameters(job));
            step("[device] JobScheduler runs " + service.getClass().getSimpleName() + " " + job.getExtras(), () -> {
                while (working && !shadowOf(service).getIsJobFinished()) {
                    Thread.sleep(50);
                }
                return "finished";
            });
        }
    }

    /** The parameters JobScheduler hands a job it runs. */
    private static JobParameters jobParameters(final JobInfo job) {
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()),
                ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, job.getTransientExtras()),
                ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, job.isExpedited()),
                ClassParameter.from(boolean.class, false), ClassParameter.from(Uri[].class, null),
                ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null));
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
            return (household.getVideoRegion().isPresent()
                    ? "video country of record " + household.getVideoCountryOfRecordString().orNull()
                            + ", marketplace " + household.getAvMarketplace().orNull()
                    : "no video region (" + household.getVideoRegionAbsenceReason().orNull() + ")")
                    + ", locale " + TerritoryConfig.getInstance().getUxLocale().orNull();
        });
    }

    /**
     * The Positano service's client as Unity's scripts call it ({@link PositanoClient}, made with the application's
     * context): whether an account is registered; GetAppStartupConfig with the app's own query at the service the
     * app is pointed at, of which it prints the territory; and a path the service has no route for.
     */
    private static void startPositanoClient(final Application application) {
        final PositanoClient client = new MAPAccountManagerWrapper(application);
        step("[unity] PositanoClient.isAccountRegistered()", client::isAccountRegistered);
        final String service = TerritoryConfig.getInstance().getAffinityUrl().toString();
        final String startupConfig = "/cdp/usage/v2/GetAppStartupConfig?version=1&customer=true&customer.benefits=true"
                + "&territory=true&device=true";
        step("[unity] PositanoClient.executeRequest(<service>" + startupConfig + ")", () -> {
            final JSONObject config = new JSONObject(client.executeRequest(service + startupConfig));
            final JSONObject customer = config.getJSONObject("customerConfig");
            return "currentTerritory " + customer.optString("currentTerritory") + ", videoCountryOfRecord "
                    + customer.optString("videoCountryOfRecord", "(none)") + ", avMarketplace "
                    + config.getJSONObject("territoryConfig").optString("avMarketplace", "(none)");
        });
        step("[unity] PositanoClient.executeRequest(<service>/cdp/positano/NoSuchCall) [a path without a route]", () -> {
            try {
                return client.executeRequest(service + "/cdp/positano/NoSuchCall");
            } catch (final IOException e) {
                return "IOException: " + e.getMessage();
            }
        });
    }

    /**
     * The device's part of the media system: its AVC and AAC decoders (with their secure variants), its media player
     * and its secure display. Runs before the media system resolves its renderer scheme (PositanoStartApplication,
     * before the application's onCreate).
     */
    static void registerDeviceDecoders() {
        DeviceDecoders.install();
        DeviceMediaPlayer.install();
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
     * buffers that the decoder released to the surface. Then Unity stops it (every renderer shares one player and its
     * event listener, so the title's completion would reach the next renderer) and loads a title the catalog lacks:
     * prints the renderer's status and error, and how the player's log ends that title's session. Unity releases the
     * surfaces of each renderer it is done with.
     */
    private static void watchPlaybackAndLoadMissingTitle(@Nonnull final PositanoVideoRendererAndroidSurface player) {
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
        step("[unity] renderer.Stop(), Destroy()", () -> {
            player.Stop();
            player.Destroy();
            return "status " + PositanoVideoRenderer.MediaPlayerState.values()[player.GetStatus()];
        });
        final String missingTitleId = System.getProperty("positano.missingTitle", "B0MISSING0");
        final PositanoVideoRendererAndroidSurface missing = new PositanoVideoRendererAndroidSurface();
        missing.SetPrimarySurface(new Surface(new SurfaceTexture(0)));
        missing.SetAdEnabledSurface(new Surface(new SurfaceTexture(0)));
        missing.SetPlaybackParams(missingTitleId, ContentType.Feature.ordinal(), 0L, "start-session-missing");
        step("[unity] renderer.Load() with " + missingTitleId + " (not in the catalog)", () -> {
            final int before = ShadowLog.getLogsForTag("AmazonVideo").size();
            missing.Load();
            final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
            while (missing.GetStatus() == PositanoVideoRenderer.MediaPlayerState.NOT_READY.ordinal()
                    && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            final List<String> sessionEnd = new ArrayList<>();
            for (final String message : logMessages("AmazonVideo", before)) {
                if (message.contains("PlaybackError") || message.contains("Closing playback session")) {
                    sessionEnd.add(message);
                }
            }
            return PositanoVideoRenderer.MediaPlayerState.values()[missing.GetStatus()] + " after up to 10 s, "
                    + "GetError() " + missing.GetError() + "; the player's log: " + sessionEnd;
        });
        missing.Destroy();
    }

    @Test
    public void start() {
        // Unity's surfaces here are never released; the leak report that Robolectric prints for each when the
        // collector finds it would fall among the results at a different place each run.
        dalvik.system.CloseGuard.setReporter(new dalvik.system.CloseGuard.Reporter() {
            @Override
            public void report(final String message, final Throwable allocationSite) {
            }

            @Override
            public void report(final String message) {
            }
        });
        setDeviceAndroidId();
        startApplicationAndRenderer();
        startTiledPlayer();
        startLiveChannel();
        startRendererCalls();
        sayMediaEventReports();
    }

    /** The application, its activity and the renderer of a title; it ends early where the renderer stops. */
    private void startApplicationAndRenderer() {
        // Android's part: the application and its initialization, then the launcher activity.
        final Application application = RuntimeEnvironment.getApplication();
        say("[android] %s created (PositanoApplication pointed at the web service stand-in, %s); onCreate done",
                application.getClass().getName(), PositanoStartApplication.getWebService().getBaseUrl());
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
        startPositanoClient(application);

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
                    .setIsEntitledToWatch(true)
                    .build();
            WhisperCacheListManager.getInstance().cacheTitleList(ImmutableList.of(request));
            return "queued: " + specification;
        });

        // The app's other jobs, before the renderer's steps (which end the start where they stop).
        startOtherJobs(application, activity, titleId);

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
        final int logsBeforeLoad = ShadowLog.getLogs().size();
        if (!step("[unity] renderer.Load() with " + titleId, () -> player.Load())) {
            return;
        }
        sayPresentationCacheAtLoad(logsBeforeLoad);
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

    /**
     * The app's other jobs, each as Unity's scripts, Android or the device call on the app, with their results:
     * downloads, the bound service, metrics and analytics, crash reporting, background sync, the shell's intents, the
     * fade overlay, locales and permissions.
     */
    private static void startOtherJobs(final Application application, final Activity activity, final String titleId) {
        // The device's part: the headset's storage, 16 GB with 8 GB free (4 KB blocks), holds the app's data.
        ShadowStatFs.registerStats(application.getDataDir(), 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        step("[device] the headset is on Wi-Fi", () -> {
            setActiveNetwork(application, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
            while (!NetworkConnectionManager.getInstance().hasWifiConnection()) {
                Thread.sleep(50);
            }
            return NetworkConnectionManager.getInstance().getNetworkInfo();
        });
        startPreCache(titleId);
        startPreCacheClearing(titleId);
        startReactiveCache(application, titleId);
        startBackgroundSync(application);
        startDownloads(application, titleId);
        startPositanoService(application);
        startMetricsAndAnalytics(application, titleId);
        startCrashReporting(application);
        startShellIntentsAndOverlay(application, activity);
        startLocalesAndPermissions(application, activity);
    }

    /** The states a cache record's download task leaves it in. */
    private static final ImmutableSet<Downloadable.DownloadableState> ENDED_CACHE_STATES = ImmutableSet.of(
            Downloadable.DownloadableState.COMPLETED, Downloadable.DownloadableState.ERRORED,
            Downloadable.DownloadableState.NOT_DOWNLOADABLE);

    /** A title the catalog of the web service stand-in lacks. */
    private static final String MISSING_TITLE_ID = "B0MISSING0";

    /**
     * Pre-cache: Unity queues a title the catalog lacks after the title queued above; the video cache manager's
     * record of each once its download task is done with it.
     */
    private static void startPreCache(final String titleId) {
        step("[unity] WhisperCacheListManager.cacheTitleList([" + MISSING_TITLE_ID + "])", () -> {
            final Optional<User> user = Identity.getInstance().getHouseholdInfo().getCurrentUser();
            if (!user.isPresent()) {
                return "not queued: no signed-in user";
            }
            WhisperCacheListManager.getInstance().cacheTitleList(ImmutableList.of(CacheRequest.newBuilder(user.get())
                    .setVideoSpecification(PlaybackUtils.createVideoSpec(MISSING_TITLE_ID, ContentType.Feature,
                            TimeSpan.ZERO, TimeSpan.ZERO))
                    .setSource("PositanoStart")
                    .setIsEntitledToWatch(true)
                    .build()));
            return "queued";
        });
        sayCacheRecords("", titleId, MISSING_TITLE_ID);
    }

    /**
     * Pre-cache clearing, as Unity's scripts clear it through the whisper cache's API: its queues, then the live
     * cache, waiting until that is cleared; the video cache manager's records of the titles afterwards.
     */
    private static void startPreCacheClearing(final String titleId) {
        final WhisperCacheAPI whisperCache = WhisperCacheListManager.getInstance();
        step("[unity] WhisperCacheAPI.clear(), clearLiveCache(true)", () -> {
            whisperCache.clear();
            whisperCache.clearLiveCache(true);
            return "cleared";
        });
        sayCacheRecords(" after the clearing", titleId, MISSING_TITLE_ID);
    }

    /** The video cache manager's record of each title, once its download task is done with it. */
    private static void sayCacheRecords(final String when, final String... titleIds) {
        for (final String id : titleIds) {
            step("[media] the video cache manager's record of " + id + when, () -> {
                final VideoCacheManager cache = MediaSystem.getInstance().getVideoCacheManager();
                final VideoSpecification specification =
                        PlaybackUtils.createVideoSpec(id, ContentType.Feature, TimeSpan.ZERO, TimeSpan.ZERO);
                // The download task is given until shortly before the step's time is up.
                final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(STEP_SECONDS - 5);
                // The record's states as its download task takes it on, until it ends in one the task leaves.
                final List<Downloadable.DownloadableState> states = new ArrayList<>();
                CacheRecord record = cache.queryFor(specification);
                while (record != null && System.currentTimeMillis() < end) {
                    if (states.isEmpty() || states.get(states.size() - 1) != record.getDownloadableState()) {
                        states.add(record.getDownloadableState());
                    }
                    if (ENDED_CACHE_STATES.contains(record.getDownloadableState())) {
                        break;
                    }
                    Thread.sleep(100);
                    record = cache.queryFor(specification);
                }
                return record == null ? "no record" : String.format("%s; %s, cached to %s, sources %s", states,
                        record.getCacheState(), record.getLastCachedTime(), record.getAllSources());
            });
        }
    }

    /**
     * Reactive pre-cache and player pre-warm, as a Unity script sets them up: a reactive cache over a whisper cache
     * (and the whisper cache's presentation cache), and the detail page's whisper cache for the signed-in user, asked
     * to cache a title; prints what the caches did with it, from the device log.
     */
    private static void startReactiveCache(final Application application, final String titleId) {
        step("[unity] new PositanoWhisperCache(new ReactiveCache(context), user).cacheTitle(" + titleId
                + ", Feature, 0)", () -> {
                    final int before = ShadowLog.getLogs().size();
                    final PositanoWhisperCache whisperCache = new PositanoWhisperCache(new ReactiveCache(application),
                            Identity.getInstance().getHouseholdInfo().getCurrentUser());
                    whisperCache.cacheTitle(titleId, ContentType.Feature, 0L);
                    final String[] outcomes = {"prepareVideo: ", "Playback already prepared", "Failed to pre-init",
                        "No items to cache", "Ignoring the call to prepare", "Reactive Whispercache is disabled",
                        "Must supply"};
                    final List<String> seen = new ArrayList<>();
                    final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(STEP_SECONDS - 5);
                    while (seen.isEmpty() && System.currentTimeMillis() < end) {
                        Thread.sleep(100);
                        final List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
                        for (final ShadowLog.LogItem item : logs.subList(before, logs.size())) {
                            for (final String outcome : outcomes) {
                                if (item.msg != null && item.msg.contains(outcome)) {
                                    seen.add(item.msg);
                                }
                            }
                        }
                    }
                    return seen.isEmpty() ? "nothing prepared yet" : seen;
                });
    }

    /**
     * What the presentation cache did for the player at a Load, from the device log since the Load began: handed out
     * the presentation that the reactive cache pre-warmed for the title (a hit), or prepared one then (a miss).
     */
    private static void sayPresentationCacheAtLoad(final int logsBeforeLoad) {
        final String hit = "Playback already prepared for ";
        final String miss = "prepareVideo: ";
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logs.size() - 1; i >= logsBeforeLoad; i--) {
            final String msg = logs.get(i).msg;
            if (msg != null && msg.contains(hit)) {
                say("[media] the presentation cache at that Load -> hit: the pre-warmed presentation of %s",
                        msg.substring(msg.indexOf(hit) + hit.length()));
                return;
            } else if (msg != null && msg.contains(miss)) {
                say("[media] the presentation cache at that Load -> miss: prepared now, %s",
                        msg.substring(msg.indexOf(miss) + miss.length()));
                return;
            }
        }
        say("[media] the presentation cache at that Load -> not asked");
    }

    /** Downloads (switched off in this app): queueing and queries, then a connectivity listener over the network. */
    private static void startDownloads(final Application application, final String titleId) {
        final PositanoDownloadManager downloads = PositanoDownloadManagerImpl.getInstance();
        step("[unity] PositanoDownloadManagerImpl.queueSingleDownload(" + titleId + ", MOVIE)", () -> {
            try {
                downloads.queueSingleDownload(titleId, com.amazon.avod.core.constants.ContentType.MOVIE.ordinal(),
                        "PURCHASE", 0L, null);
                return "queued";
            } catch (final UserDownloadRequest.IllegalUserDownloadRequestException e) {
                return "not queued: " + e.getMessage();
            }
        });
        step("[unity] PositanoDownloadManagerImpl.getAllDownloadTitleIds(), getDownloadPercentage(" + titleId + ")",
                () -> Arrays.toString(downloads.getAllDownloadTitleIds()) + ", " + downloads.getDownloadPercentage(titleId));

        // Unity's part: the listener that pauses and resumes downloads as connectivity changes.
        NetworkConnectionManager.getInstance().registerListener(new DownloadConnectionEventListener(application));
        final UserDownloadManager manager = UserDownloadManager.getInstance();
        step("[device] the network is lost: the download manager's waiting causes", () -> {
            setActiveNetwork(application, NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
            while (manager.getDownloadWaitingCauses().isEmpty()) {
                Thread.sleep(50);
            }
            return manager.getDownloadWaitingCauses();
        });
        step("[device] the network is back over Wi-Fi: the download manager's waiting causes", () -> {
            setActiveNetwork(application, NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
            while (!manager.getDownloadWaitingCauses().isEmpty()) {
                Thread.sleep(50);
            }
            return manager.getDownloadWaitingCauses();
        });
    }

    /** The device's part: the active network becomes Wi-Fi in the given state, and Android says so. */
    static void setActiveNetwork(final Application application, final NetworkInfo.DetailedState detailed,
            final NetworkInfo.State state) {
        final ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed,
                ConnectivityManager.TYPE_WIFI, 0, state == NetworkInfo.State.CONNECTED, state));
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The network at the end of the run, and what the log tells of the limited-connectivity detector: the pings it
     * started and those answered, and the times it marked the network LIMITED_ACCESS.
     */
    @After
    public void sayNetworkAtTheEnd() {
        int pings = 0;
        int answered = 0;
        int limited = 0;
        for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
            final String msg = String.valueOf(item.msg);
            pings += msg.contains("Running ping thread for") ? 1 : 0;
            answered += msg.contains("Ping was successful") ? 1 : 0;
            limited += msg.contains("Network Change") && msg.substring(msg.lastIndexOf("-->")).contains("LIMITED_ACCESS") ? 1 : 0;
        }
        say("[device] the network at the end of the run -> %s; connectivity pings started %d, answered %d; "
                + "marked LIMITED_ACCESS %d times", NetworkConnectionManager.getInstance().getNetworkInfo(), pings,
                answered, limited);
    }

    /** Runs the body on the main thread, where Android calls the app's components, and returns what it returns. */
    private static <T> T onMain(final Callable<T> body) throws Exception {
        final FutureTask<T> task = new FutureTask<>(body);
        new Handler(Looper.getMainLooper()).post(task);
        return task.get();
    }

    /** Another app binds {@link com.amazon.asxr.positano.service.PositanoService} and sends it commands. */
    private static void startPositanoService(final Application application) {
        final Messenger service =
                new Messenger(Robolectric.buildService(PositanoService.class).create().get().onBind(new Intent()));
        final List<Bundle> replies = new CopyOnWriteArrayList<>();
        final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                replies.add(msg.getData());
            }
        });
        for (final String command : new String[] {"LAUNCH_POSITANO_CLIENT", "ENTITLEMENT_CHECK", "NO_SUCH_COMMAND"}) {
            step("[client] PositanoService <- " + command, () -> {
                final Bundle request = new Bundle();
                request.putCharArray("com.amazon.asxr.positano.sdk.COMMAND", command.toCharArray());
                request.putCharArray("com.amazon.asxr.positano.sdk.APPLICATION_ID", "com.example.client".toCharArray());
                final Message message = Message.obtain();
                message.setData(request);
                message.replyTo = replyTo;
                final int before = replies.size();
                service.send(message);
                // Answered on the main thread, which the step runs.
                Thread.sleep(500);
                final Intent started = shadowOf(application).getNextStartedActivity();
                return (replies.size() > before
                        ? "reply " + new String(replies.get(before).getCharArray("com.amazon.asxr.positano.sdk.RETURN_CODE"))
                        : "no reply")
                        + (started == null ? "" : "; started " + started.getComponent().getShortClassName()
                        + " flags 0x" + Integer.toHexString(started.getFlags()));
            });
        }
    }

    /** Unity's metrics and analytics calls; the records are read back from the device. */
    private static void startMetricsAndAnalytics(final Application application, final String titleId) {
        step("[unity] PositanoMetricsFactory.metricsHelper().recordCounter(\"PositanoStart\", \"TitlesShown\", 3), "
                + "recordTimerHighPriority(\"PositanoStart\", \"LoadMillis\", 1250)", () -> {
                    while (PositanoMetricsFactory.metricsHelper() == null) {
                        Thread.sleep(50);
                    }
                    final int before = ShadowLog.getLogsForTag("DeviceMetrics").size();
                    PositanoMetricsFactory.metricsHelper().recordCounter("PositanoStart", "TitlesShown", 3);
                    PositanoMetricsFactory.metricsHelper().recordTimerHighPriority("PositanoStart", "LoadMillis", 1250);
                    return logMessages("DeviceMetrics", before);
                });
        step("[unity] PinpointManagerImpl.init, startSession, recordEvent(\"TitleSelected\"), stopSession", () -> {
            final int before = ShadowLog.getLogsForTag("AnalyticsClient").size();
            PinpointManagerImpl.init(application, "positano-start", "us-east-1:00000000-0000-0000-0000-000000000000");
            PinpointManagerImpl.startSession();
            PinpointManagerImpl.recordEvent("TitleSelected", ImmutableMap.of("titleId", titleId),
                    ImmutableMap.of("row", 2.0));
            PinpointManagerImpl.stopSession();
            return logMessages("AnalyticsClient", before);
        });
    }

    private static List<String> logMessages(final String tag, final int from) {
        final List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        final List<String> messages = new ArrayList<>();
        for (final ShadowLog.LogItem item : items.subList(from, items.size())) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** A thread of the app dies of an uncaught exception; the crash reporting set up by the app writes its report. */
    private static void startCrashReporting(final Application application) {
        step("[android] a thread dies of an uncaught exception: the crash reports", () -> {
            while (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashDetectionHelper)) {
                Thread.sleep(50);
            }
            final Thread thread = new Thread(() -> {
                throw new IllegalStateException("PositanoStart: a crash");
            }, "CrashingThread");
            thread.start();
            thread.join();
            final File[] reports = new File(application.getFilesDir(), "crash_reports").listFiles();
            for (final File report : reports == null ? new File[0] : reports) {
                final List<String> lines = java.nio.file.Files.readAllLines(report.toPath());
                if (lines.contains("Thread: " + thread.getName())) {
                    return report.getName() + ": " + String.join(" | ", lines.subList(0, Math.min(lines.size(), 7)));
                }
            }
            return "no report for " + thread.getName();
        });
    }

    /**
     * Android runs the sync job the app scheduled (RequestSyncJobService), then the sync it requested through the
     * app's sync adapter, which runs the sync components registered for its trigger.
     */
    private static void startBackgroundSync(final Application application) {
        final String authority = application.getString(com.amazon.asxr.R.string.sync_authority);
        // The device's job scheduler runs the sync job the app scheduled, if one is pending.
        runScheduledJobs(application);
        for (final Account account : AccountManager.get(application).getAccounts()) {
            final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
            if (status != null && status.syncExtras != null) {
                runSyncAdapter(application, authority, account, "requested", status.syncExtras);
            }
            // Android's sync manager runs the app's periodic sync when it is due.
            for (final PeriodicSync periodic : ContentResolver.getPeriodicSyncs(account, authority)) {
                runSyncAdapter(application, authority, account, "periodic (every " + periodic.period + " s)",
                        periodic.extras);
            }
        }
    }

    /** Android's sync manager runs the app's sync adapter for the sync given; prints the components that ran. */
    private static void runSyncAdapter(final Application application, final String authority, final Account account,
            final String kind, final Bundle extras) {
        step("[android] the sync framework runs the app's sync adapter: " + kind + " sync of " + authority + " for "
                + account.name + " " + extras, () -> {
                    final ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(onMain(() -> Robolectric
                            .buildService(SyncAdapterService.class).create().get().onBind(new Intent())));
                    final CountDownLatch finished = new CountDownLatch(1);
                    final AtomicReference<SyncResult> result = new AtomicReference<>();
                    final int before = ShadowLog.getLogs().size();
                    // The system's sync manager calls the adapter.
                    ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
                    adapter.startSync(new ISyncContext.Stub() {
                        @Override
                        public void sendHeartbeat() {
                        }

                        @Override
                        public void onFinished(final SyncResult syncResult) {
                            result.set(syncResult);
                            finished.countDown();
                        }
                    }, authority, account, extras);
                    ShadowBinder.setCallingUid(android.os.Process.myUid());
                    finished.await();
                    final List<String> ran = new ArrayList<>();
                    final List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
                    for (final ShadowLog.LogItem item : logs.subList(before, logs.size())) {
                        if (item.msg != null
                                && (item.msg.contains("Received sync trigger") || item.msg.contains("OK to sync"))) {
                            ran.add(item.msg);
                        }
                    }
                    return "finished (" + result.get() + "): " + ran;
                });
    }

    /** Unity opens a page and the store through the headset's shell, and fades its secondary surface. */
    private static void startShellIntentsAndOverlay(final Application application, final Activity activity) {
        // The device's part: the headset's shell is installed and has its main activity.
        final ComponentName shell = new ComponentName("com.oculus.vrshell", "com.oculus.vrshell.MainActivity");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(shell);
        step("[unity] PositanoOVRUtils.OpenURL(activity, \"https://www.example.com/help\")", () -> {
            PositanoOVRUtils.OpenURL(activity, "https://www.example.com/help");
            return receivedByShell(application, activity);
        });
        step("[unity] PositanoOVRUtils.OpenStore(activity, \"1234567890\")", () -> {
            PositanoOVRUtils.OpenStore(activity, "1234567890");
            return receivedByShell(application, activity);
        });
        step("[unity] FadeOverlay.SetColor(surface, 0, 0, 0, 192)", () -> {
            final BitmapSurface surface = new BitmapSurface();
            FadeOverlay.SetColor(surface, 0, 0, 0, 192);
            return "drawn " + surface.mDrawn + ", posted " + surface.mPosted + " time(s)";
        });
    }

    private static String receivedByShell(final Application application, final Activity activity) throws Exception {
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return "no activity started";
        }
        final ActivityInfo receiver = application.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        return "received by " + receiver.name + ": data " + intent.getData() + ", extras " + intent.getExtras();
    }

    /** Unity's secondary surface; its compositor notes what is drawn on it and posted. */
    private static final class BitmapSurface extends Surface {
        final Bitmap mBuffer = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        final List<String> mDrawn = new ArrayList<>();
        int mPosted;

        @Override
        public Canvas lockCanvas(final Rect inOutDirty) {
            return new Canvas(mBuffer) {
                @Override
                public void drawColor(final int color, final PorterDuff.Mode mode) {
                    mDrawn.add(String.format("#%08x %s", color, mode));
                    super.drawColor(color, mode);
                }
            };
        }

        @Override
        public void unlockCanvasAndPost(final Canvas canvas) {
            mPosted++;
        }
    }

    /** The extras of Android's permission dialog: the permissions asked, and the user's answers. */
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String REQUEST_PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /** The user's locales and the record-audio permission, denied and then granted by the user. */
    private static void startLocalesAndPermissions(final Application application, final Activity activity) {
        step("[device] locales set to de-DE, en-GB: PositanoLocaleUtils.getDefaultLocaleList()", () -> {
            final LocaleList before = LocaleList.getDefault();
            LocaleList.setDefault(LocaleList.forLanguageTags("de-DE,en-GB"));
            try {
                return Arrays.toString(PositanoLocaleUtils.getDefaultLocaleList());
            } finally {
                LocaleList.setDefault(before);
            }
        });
        final int before = UnityPlayer.getSentMessages().size();
        step("[unity] PositanoRuntimePermission.requestPermission(activity, RECORD_AUDIO); the user denies it", () -> {
            onMain(() -> {
                PositanoRuntimePermission.requestPermission(activity, Manifest.permission.RECORD_AUDIO);
                return null;
            });
            // The fragment asks once started: Android shows its permission dialog, and the user denies.
            ShadowActivity.IntentForResult asked = null;
            while (asked == null) {
                Thread.sleep(50);
                asked = shadowOf(activity).getNextStartedActivityForResult();
            }
            final String[] names = asked.intent.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES);
            final Intent answer = new Intent().putExtra(REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED});
            final Intent request = asked.intent;
            onMain(() -> {
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
                return null;
            });
            return "asked " + Arrays.toString(names) + "; Unity received "
                    + UnityPlayer.getSentMessages().subList(before, UnityPlayer.getSentMessages().size())
                    + "; checkPermission " + PositanoRuntimePermission.checkPermission(activity,
                    Manifest.permission.RECORD_AUDIO);
        });
        final int granted = UnityPlayer.getSentMessages().size();
        step("[device] the user grants RECORD_AUDIO in the settings; checkPermission and requestPermission", () -> {
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
            onMain(() -> {
                PositanoRuntimePermission.requestPermission(activity, Manifest.permission.RECORD_AUDIO);
                return null;
            });
            return "checkPermission " + PositanoRuntimePermission.checkPermission(activity,
                    Manifest.permission.RECORD_AUDIO) + "; Unity received "
                    + UnityPlayer.getSentMessages().subList(granted, UnityPlayer.getSentMessages().size());
        });
    }

    /**
     * The 360° tiled player as Unity drives it, on the main looper: a surface, the configuration, a tiled DASH
     * stream served from this machine (media/tiled of the web service stand-in), play, pause, seek and an audio
     * track. The device's decoders are Robolectric's pass-through codecs.
     */
    private void startTiledPlayer() {
        final VideoServiceStandIn server;
        try {
            server = VideoServiceStandIn.start();
        } catch (final IOException e) {
            say("[tiled] stream server: %s", e);
            return;
        }
        final String manifestUrl = server.getBaseUrl() + "/media/tiled/manifest.mpd";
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
        player.prepare(manifestUrl, 0, false);
        say("[unity] prepare(%s, 0, false)", manifestUrl);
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

    /** The device's part: its ANDROID_ID, a 64-bit number in hex, made once per start as a device makes it once. */
    private static void setDeviceAndroidId() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new SecureRandom().nextLong()));
    }

    /**
     * The live channel (system property {@code positano.liveTitle}, by default {@link #DEFAULT_LIVE_TITLE_ID}) as
     * Unity plays it through a renderer: its Sye URLs take it to the Sye player (SyeVideoPresentationFactory,
     * SyeVideoPlayer, SyePlayer) on the stand-in of its engine. Prints the player's states as the app logs them,
     * the live position moving, the channel's audio tracks, a pause and resume, and a stop.
     */
    private void startLiveChannel() {
        final String titleId = System.getProperty("positano.liveTitle", DEFAULT_LIVE_TITLE_ID);
        final int logMark = ShadowLog.getLogs().size();
        final AtomicReference<PositanoVideoRendererAndroidSurface> renderer = new AtomicReference<>();
        step("[unity] new PositanoVideoRendererAndroidSurface() for the live channel", () -> {
            renderer.set(new PositanoVideoRendererAndroidSurface());
            return "created";
        });
        if (renderer.get() == null) {
            return;
        }
        final PositanoVideoRendererAndroidSurface player = renderer.get();
        player.SetPrimarySurface(new Surface(new SurfaceTexture(0)));
        player.SetAdEnabledSurface(new Surface(new SurfaceTexture(0)));
        player.SetPlaybackParams(titleId, ContentType.LiveStreaming.ordinal(), 0L, "start-live-session");
        final boolean played = step("[unity] renderer.Load() with " + titleId, () -> player.Load())
                && step("[unity] renderer.GetStatus() once prepared", () -> {
                    while (player.GetStatus() == PositanoVideoRenderer.MediaPlayerState.NOT_READY.ordinal()) {
                        Thread.sleep(100);
                    }
                    return PositanoVideoRenderer.MediaPlayerState.values()[player.GetStatus()] + ", GetError() "
                            + player.GetError();
                })
                && step("[unity] renderer.Play()", () -> {
                    player.Play();
                    return "status " + PositanoVideoRenderer.MediaPlayerState.values()[player.GetStatus()];
                });
        if (played) {
            step("[unity] renderer.GetSeekPosition() twice, 2 s apart (live position, UTC ms)", () -> {
                final long first = player.GetSeekPosition();
                Thread.sleep(2000);
                final long second = player.GetSeekPosition();
                return first + " -> " + second + " (moved " + (second - first) + " ms)";
            });
            step("[unity] renderer.GetAudioTrackIds(), GetCurrentAudioTrackId()",
                    () -> Arrays.toString(player.GetAudioTrackIds()) + ", " + player.GetCurrentAudioTrackId());
            // The viewer waits a second after each call, as a person does, so the player reports each state.
            step("[unity] renderer.Pause()", () -> {
                player.Pause();
                Thread.sleep(1000);
                return "status " + PositanoVideoRenderer.MediaPlayerState.values()[player.GetStatus()];
            });
            step("[unity] renderer.Play() again", () -> {
                player.Play();
                Thread.sleep(1000);
                return "status " + PositanoVideoRenderer.MediaPlayerState.values()[player.GetStatus()]
                        + ", position " + player.GetSeekPosition();
            });
            step("[unity] renderer.Stop()", () -> {
                player.Stop();
                return "status " + PositanoVideoRenderer.MediaPlayerState.values()[player.GetStatus()];
            });
        }
        runMainLooperFor(500);
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (final ShadowLog.LogItem item : logs.subList(Math.min(logMark, logs.size()), logs.size())) {
            // The player's states as the app logs them (SyeVideoPresentationFactory, SyeEventForwarder, SyePlayer).
            for (final String phrase : new String[] {"Selected Sye Cdn", "Sye playback state", "Started sye player",
                    "native event polling stopped"}) {
                final int at = item.msg == null ? -1 : item.msg.indexOf(phrase);
                if (at >= 0) {
                    say("[sye] %s", item.msg.substring(at));
                }
            }
        }
    }

    /**
     * Each renderer call that Unity makes, on the catalog's feature with ads, its trailer and the live channel: the
     * title is loaded and played, and what the calls return is printed, with the ad, buffer and subtitle events
     * that reach the listeners Unity adds. One call is a harmless mistake: an audio track id the title lacks.
     */
    private void startRendererCalls() {
        final AtomicReference<Boolean> signedIn = new AtomicReference<>(false);
        step("[renderer] the signed-in user, whose playback resources the renderer asks for", () -> {
            signedIn.set(Identity.getInstance().getHouseholdInfo().getCurrentUser().isPresent());
            return signedIn.get() ? "present" : "none: the renderer calls are left out";
        });
        if (!signedIn.get()) {
            return;
        }
        renderTitle(System.getProperty("positano.title", DEFAULT_TITLE_ID), ContentType.Feature);
        renderTitle(System.getProperty("positano.title", DEFAULT_TITLE_ID), ContentType.Trailer);
        renderTitle(System.getProperty("positano.liveTitle", DEFAULT_LIVE_TITLE_ID), ContentType.LiveStreaming);
    }

    private void renderTitle(final String titleId, final ContentType contentType) {
        final String tag = "[renderer " + titleId + " " + contentType + "]";
        final PositanoVideoRendererAndroidSurface renderer = new PositanoVideoRendererAndroidSurface();
        renderer.SetPrimarySurface(new Surface(new SurfaceTexture(0)));
        renderer.SetAdEnabledSurface(new Surface(new SurfaceTexture(0)));
        renderer.AddAdEventListener(new AdEventListener() {
            @Override
            public void onAdBreakError() {
                say("%s ad event: onAdBreakError", tag);
            }

            @Override
            public void onBeginAdBreak(final long durationMs) {
                say("%s ad event: onBeginAdBreak(%d ms)", tag, durationMs);
            }

            @Override
            public void onEndAdBreak() {
                say("%s ad event: onEndAdBreak", tag);
            }
        });
        renderer.AddBufferEventListener(new BufferEventListener() {
            @Override
            public void onBufferStart() {
                say("%s buffer event: onBufferStart", tag);
            }

            @Override
            public void onBufferEnd() {
                say("%s buffer event: onBufferEnd", tag);
            }
        });
        renderer.SetPlaybackParams(titleId, contentType.ordinal(), 0L, "start-" + contentType);
        if (!step(tag + " Load()", renderer::Load) || !step(tag + " GetStatus() once prepared", () -> {
            while (renderer.GetStatus() == PositanoVideoRenderer.MediaPlayerState.NOT_READY.ordinal()) {
                Thread.sleep(100);
            }
            return PositanoVideoRenderer.MediaPlayerState.values()[renderer.GetStatus()] + ", GetError() "
                    + renderer.GetError();
        })) {
            return;
        }
        step(tag + " GetAdBreakStartTimesMs()", () -> Arrays.toString(renderer.GetAdBreakStartTimesMs()));
        final AtomicReference<String[]> subtitleNames = new AtomicReference<>(new String[0]);
        step(tag + " GetAvailableSubtitleDisplayNames()", () -> {
            subtitleNames.set(renderer.GetAvailableSubtitleDisplayNames());
            return Arrays.toString(subtitleNames.get());
        });
        for (final String name : subtitleNames.get()) {
            step(tag + " GetSubtitleUrl(" + name + ")", () -> renderer.GetSubtitleUrl(name));
        }
        step(tag + " GetAutoPlayTimerMs()", () -> renderer.GetAutoPlayTimerMs());
        step(tag + " GetCreditsTimecode()", () -> renderer.GetCreditsTimecode());
        step(tag + " GetTrickplayUrl()", () -> renderer.GetTrickplayUrl());
        step(tag + " GetLiveChannelName()", () -> renderer.GetLiveChannelName());
        for (final boolean wanStatus : new boolean[] {false, true}) {
            step(tag + " SetWANStreamingStatus(" + wanStatus + ")", () -> {
                renderer.SetWANStreamingStatus(wanStatus);
                return "WAN video enabled: " + PlaybackConfig.getInstance().isWANMobileVideoEnabled();
            });
        }
        step(tag + " IsStreamingSubtitlesSupported()", () -> renderer.IsStreamingSubtitlesSupported());
        final AtomicInteger liveSubtitles = contentType == ContentType.LiveStreaming && subtitleNames.get().length > 0
                ? startLiveSubtitleDownload(renderer, tag, subtitleNames.get()[0]) : null;
        step(tag + " Play()", () -> {
            renderer.Play();
            return "status " + PositanoVideoRenderer.MediaPlayerState.values()[renderer.GetStatus()];
        });
        runMainLooperFor(500);
        step(tag + " GetIsPlayingAds() as play begins", () -> renderer.GetIsPlayingAds());
        if (renderer.GetAdBreakStartTimesMs().length > 0) {
            sayPrimaryContentAfterPreroll(tag, renderer);
        } else if (contentType != ContentType.LiveStreaming) {
            sayContentPlaying(tag, renderer);
        }
        runMainLooperFor(3000);
        if (liveSubtitles != null) {
            say("%s subtitles that reached the StreamingSubtitlesListener while playing: %d", tag, liveSubtitles.get());
            sayLiveSubtitlesAfter(tag, "StopDownload()", renderer::StopDownload, liveSubtitles);
            sayLiveSubtitlesAfter(tag, "StartDownload(Klingon) [a display name the channel lacks]",
                    () -> renderer.StartDownload("Klingon"), liveSubtitles);
        }
        final AtomicReference<String[]> audioTrackIds = new AtomicReference<>(new String[0]);
        step(tag + " GetAudioTrackIds()", () -> {
            audioTrackIds.set(renderer.GetAudioTrackIds());
            return Arrays.toString(audioTrackIds.get());
        });
        for (final String audioTrackId : audioTrackIds.get()) {
            step(tag + " GetAudioTrackDisplayName(" + audioTrackId + ")", () -> renderer.GetAudioTrackDisplayName(audioTrackId));
        }
        if (audioTrackIds.get().length > 0) {
            final String last = audioTrackIds.get()[audioTrackIds.get().length - 1];
            step(tag + " SetAudioTrack(" + last + "), GetCurrentAudioTrackId() a second later", () -> {
                renderer.SetAudioTrack(last);
                return audioTrackAfterChange(renderer);
            });
        }
        step(tag + " SetAudioTrack(" + titleId + "-audio-xx) [a track the title lacks], GetCurrentAudioTrackId()", () -> {
            renderer.SetAudioTrack(titleId + "-audio-xx");
            return renderer.GetCurrentAudioTrackId();
        });
        step(tag + " GetIsPlayingAds(), GetSeekPosition(), GetDuration()", () -> renderer.GetIsPlayingAds() + ", "
                + renderer.GetSeekPosition() + " ms, " + renderer.GetDuration() + " ms");
        if (contentType == ContentType.LiveStreaming) {
            for (final ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg != null && (item.msg.contains("schedule item") || item.msg.contains("channel schedule"))) {
                    say("%s live schedule (CheckForScheduleItem, StreamRefresher): %s", tag, item.msg);
                }
            }
        }
        step(tag + " Stop()", () -> {
            renderer.Stop();
            return "status " + PositanoVideoRenderer.MediaPlayerState.values()[renderer.GetStatus()];
        });
    }

    /**
     * The live subtitle download as Unity starts it: a {@link StreamingSubtitlesListener} registered, then the download
     * of the subtitle display name given (one of those the renderer offers). Each subtitle is printed (its text, a line
     * break shown as \\n, and its start time), and Unity tells the renderer once it has shown it.
     *
     * @return the count of subtitles that reach the listener
     */
    private static AtomicInteger startLiveSubtitleDownload(final PositanoVideoRendererAndroidSurface renderer,
            final String tag, final String displayName) {
        final AtomicInteger received = new AtomicInteger();
        step(tag + " RegisterListener(StreamingSubtitlesListener), StartDownload(" + displayName + ")", () -> {
            renderer.RegisterListener(StreamingSubtitlesListener.create((text, start, end, language) -> {
                received.incrementAndGet();
                say("%s subtitles: %s [%d..%d ms] %s", tag, language, start, end, text.replace("\n", "\\n"));
                renderer.OnSubtitleCallbackComplete();
            }));
            renderer.StartDownload(displayName);
            return "started";
        });
        return received;
    }

    /** A call of Unity's on the live renderer, then the count of subtitles that reach the listener in the 3 s after it. */
    private static void sayLiveSubtitlesAfter(final String tag, final String call, final Runnable unityCall,
            final AtomicInteger received) {
        step(tag + " " + call, () -> {
            unityCall.run();
            return "returned";
        });
        final int before = received.get();
        runMainLooperFor(3000);
        say("%s subtitles that reached the StreamingSubtitlesListener in the 3 s after %s: %d", tag, call,
                received.get() - before);
    }

    /**
     * The audio track the renderer reports a second after a change, as the viewer hears it: a live channel's player
     * takes the new track when its engine reports the switch, on the engine's thread.
     */
    private static String audioTrackAfterChange(final PositanoVideoRendererAndroidSurface renderer)
            throws InterruptedException {
        Thread.sleep(1000);
        return renderer.GetCurrentAudioTrackId();
    }

    /**
     * On a title with ads, once the pre-roll has ended: the primary content's position, read twice a second apart, and
     * its duration.
     */
    private static void sayPrimaryContentAfterPreroll(final String tag, final PositanoVideoRendererAndroidSurface renderer) {
        step(tag + " once the pre-roll ended: GetSeekPosition() twice, 1 s apart, GetDuration()", () -> {
            while (renderer.GetIsPlayingAds()) {
                Thread.sleep(100);
            }
            final long first = renderer.GetSeekPosition();
            Thread.sleep(1000);
            return first + " ms -> " + renderer.GetSeekPosition() + " ms, " + renderer.GetDuration() + " ms";
        });
    }

    /** On a title without ads, as it plays: its position, read twice a second apart, and its duration. */
    private static void sayContentPlaying(final String tag, final PositanoVideoRendererAndroidSurface renderer) {
        step(tag + " as it plays: GetSeekPosition() twice, 1 s apart, GetDuration()", () -> {
            final long first = renderer.GetSeekPosition();
            Thread.sleep(1000);
            return first + " ms -> " + renderer.GetSeekPosition() + " ms, " + renderer.GetDuration() + " ms";
        });
    }

    /**
     * After the plays: the app instance id that the events service's bootstrap gave the device, and each batch of
     * media events that reached the service (its app instance id, how many events, and their types).
     */
    private static void sayMediaEventReports() {
        final EventsService events = PositanoStartApplication.getWebService().getEvents();
        step("[events] the app instance id that the events service's bootstrap (GET /Bootstrap) gave", () -> {
            while (events.getAppInstanceIds().isEmpty()) {
                Thread.sleep(100);
            }
            return events.getAppInstanceIds().entrySet().stream().map(device -> device.getValue() + " (device "
                    + device.getKey() + ")").collect(java.util.stream.Collectors.joining(", "));
        });
        // The last play's batch leaves as its reporters terminate, after its Stop() returned.
        step("[events] batches of media events (POST /Events) at the events service, once none came for 2 s", () -> {
            int received = -1;
            while (events.getBatches().isEmpty() || events.getBatches().size() != received) {
                received = events.getBatches().size();
                Thread.sleep(2000);
            }
            return received;
        });
        for (final EventsService.Batch batch : events.getBatches()) {
            say("[events] batch: appInstanceId %s, %d events, types %s", batch.getAppInstanceId(),
                    batch.getEventTypes().size(), ImmutableMultiset.copyOf(batch.getEventTypes()));
        }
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
