/*
 * Runs the ad state machine against a local HTTP server that records each path it is asked for as
 * a beacon. The players are FakePresentation objects, and the other interfaces are dynamic proxies
 * built by stub. The main test builds the machine through its factory and joins it to a
 * MultiPlayerVideoPresentation. It then plays the primary, the pre-roll and the mid-roll by firing
 * listener callbacks and moving the primary's position, and waits in awaitState for each state,
 * because transitions happen on the machine's own thread. At the end it checks the order of
 * presentation and ad callbacks and the beacons each clip sent; the shared media dependencies,
 * switched to a signed-out identity during the test, are restored in stopAdServer.
 */
package com.amazon.avod.media.ads.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.amazon.avod.acos.TestStorage;
import com.amazon.avod.ads.api.AdManifest;
import com.amazon.avod.ads.api.MediaFile;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.ads.parser.vast.VastMediaFile;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.HouseholdInfo;
import com.amazon.avod.identity.Profiles;
import com.amazon.avod.identity.Users;
import com.amazon.avod.identity.VideoRegion;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdEnabledVideoPresentation;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdQualityConfig;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.downloadservice.BandwidthStatistics;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.events.AloysiusBootstrapLoader;
import com.amazon.avod.media.events.AloysiusConfig;
import com.amazon.avod.media.events.BatchDispatcherListener;
import com.amazon.avod.media.events.MediaEventDispatcher;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.PeriodicMediaEventScheduler;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAdIdentifierReporterImpl;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusDiagnosticsReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInterfaceReporterImpl;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackStateTracker;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporter;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusTimedTextReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.session.AdEnabledPlaybackStateMachineFactory;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ad state machine of the player lifecycle based session, built by its factory and driven
 * through the ad-enabled presentation: the plan comes from a VMAP with a pre-roll and a mid-roll,
 * the players report as a device's would, and the ad server hears the clips' beacons.
 */
@RunWith(RobolectricTestRunner.class)
public class AdEnabledPlaybackStateMachineTest {
    /**
     * Bound in startAdServer to a free port on the loopback interface; every URL in the ad
     * documents points at it.
     */
    private HttpServer mAdServer;
    private String mBase;
    /**
     * Paths the server received, in arrival order; copy-on-write because the server's threads add
     * to it while the test reads it.
     */
    private final List<String> mBeacons = new CopyOnWriteArrayList<>();
    /**
     * Runs each task on the thread that submits it, so work handed to this executor finishes
     * before the submitting call returns.
     */
    private final ExecutorService mExecutor = MoreExecutors.newDirectExecutorService();
    /**
     * Drives only the periodic media event scheduler, and is shut down after each test.
     */
    private final ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();
    private final TimelineMonitor mTimelineMonitor = new TimelineMonitor();
    /**
     * Every presentation the clip factory creates, in creation order: index 0 is the pre-roll and
     * index 1 the mid-roll.
     */
    private final List<FakePresentation> mClipPresentations = new CopyOnWriteArrayList<>();
    private final MediaSystemSharedDependencies mDependencies = MediaSystemSharedDependencies.getInstance();
    /**
     * The identity in place before the test, put back in stopAdServer after the test has swapped
     * in a stub.
     */
    private final AndroidIdentity mIdentity = mDependencies.getIdentity();

    @Before
    public void startAdServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the default.
        mAdServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Every path is recorded and answered with 200 and no body (a length of -1), whatever kind
        // of URL was requested.
        mAdServer.createContext("/", exchange -> {
            mBeacons.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mAdServer.start();
        // The base URL is built from the port that was actually bound.
        mBase = "http://127.0.0.1:" + mAdServer.getAddress().getPort();
    }

    @After
    public void stopAdServer() {
        mAdServer.stop(0);
        mScheduler.shutdownNow();
        mTimelineMonitor.shutdown();
        // Reinstalls the identity saved at construction, so later tests do not see the signed-out
        // stub.
        mDependencies.initialize(mIdentity, mDependencies.getDeviceIdentity(), null, mDependencies.getTerminatorId(),
                MediaSystemSharedDependencies.PV_PLAYER_NAME);
    }

    /**
     * A 5 s VAST 3.0 inline ad with one progressive mp4 file; its impression, start and complete
     * URLs are separate server paths named after the id, which the final assert looks for.
     */
    private String ad(final String id) {
        return "<VAST version=\"3.0\"><Ad id=\"" + id + "\" sequence=\"1\"><InLine>"
                + "<AdSystem>test-ad-server</AdSystem><AdTitle>" + id + "</AdTitle>"
                + "<Impression>" + mBase + "/" + id + "/impression</Impression>"
                + "<Creatives><Creative id=\"" + id + "-creative\"><Linear><Duration>00:00:05</Duration>"
                + "<TrackingEvents>"
                + "<Tracking event=\"start\">" + mBase + "/" + id + "/start</Tracking>"
                + "<Tracking event=\"complete\">" + mBase + "/" + id + "/complete</Tracking>"
                + "</TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" bitrate=\"300\""
                + " width=\"320\" height=\"180\">" + mBase + "/" + id + ".mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>";
    }

    /**
     * Two linear breaks: breakId preroll with ad pre at the start, and breakId midroll with ad mid
     * at 30 s; the break ids and ad ids are what the listeners record.
     */
    private String vmap() {
        return "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"preroll\">"
                + "<vmap:AdSource id=\"pre\" allowMultipleAds=\"true\"><vmap:VASTAdData>" + ad("pre")
                + "</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>"
                + "<vmap:AdBreak timeOffset=\"00:00:30\" breakType=\"linear\" breakId=\"midroll\">"
                + "<vmap:AdSource id=\"mid\" allowMultipleAds=\"true\"><vmap:VASTAdData>" + ad("mid")
                + "</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>"
                + "</vmap:VMAP>";
    }

    @Test
    public void aPlanWithAPreRollAndAMidRollPlaysBothAroundThePrimaryContent() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ConfigRegistry.getInstance().initialize(app);
        TestStorage.initialize(app);
        // A signed-out household: the playback is no child's, so its ads are asked for.
        final HouseholdInfo signedOut = new HouseholdInfo(
                new Users(null, null, null, ImmutableMap.of(), new Users.MarketplaceInfo(null, null)),
                Profiles.Factory.UNAVAILABLE_NOT_REGISTERED, VideoRegion.NOT_RETRIEVED);
        // The identity stub answers getHouseholdInfo with the signed-out household, and every
        // other method gets the stub's defaults.
        mDependencies.initialize(stub(AndroidIdentity.class, ImmutableMap.of("getHouseholdInfo", signedOut)),
                mDependencies.getDeviceIdentity(), null, mDependencies.getTerminatorId(),
                MediaSystemSharedDependencies.PV_PLAYER_NAME);

        // Shared by the ad URI proxy and the ad factory; its only answer is a real
        // AdEventTransport.
        final QOSCommunicationService qos = stub(QOSCommunicationService.class,
                ImmutableMap.of("getEventTransport", new AdEventTransport()));
        // No answers are given, so every call gets the stub's defaults, such as null, false or
        // zero.
        final DownloadService downloads = stub(DownloadService.class, ImmutableMap.of());
        final AdUriProxy uriProxy = new AdUriProxy(downloads, new AndroidPlatform(app), mExecutor, qos);
        // Makes a new FakePresentation for each clip and keeps it, so the test can reach each
        // clip's listener.
        final VideoPresentationFactory clipFactory = (spec, storagePath, options) -> {
            final FakePresentation clip = new FakePresentation(spec);
            mClipPresentations.add(clip);
            return clip;
        };
        final DeviceConfiguration device = new DeviceConfiguration();
        device.intialize(app);
        final AdManagerBasedFactory adFactory = new AdManagerBasedFactory(clipFactory, mExecutor, uriProxy,
                AdsConfig.getInstance(), new AdClipMediaFileChooser(downloads,
                        AdQualityConfig.getInstance(device)), qos);
        // The client through which the manifest sends requests and tracking beacons to the local
        // server.
        final DefaultAdHttpClient adClient = new DefaultAdHttpClient(new HttpParameters.Builder()
                .withUserAgent("test").withBeaconRetryCount(1).withBeaconTimeout(10000)
                .withRequestRetryCount(0).withRequestTimeout(10000).build());
        // Ignores the title and most other arguments: every plan is parsed from the local VMAP,
        // using only the offer type and the duration and reporter it is given.
        final AdPlanFactory planFactory = (titleId, offerType, reporter, duration, trailer, consumptionId, resources, scheme) -> {
            final AdManagerBasedAdPlan plan = adFactory.newAdPlan(offerType, false);
            try {
                plan.initialize(AdManifest.createAdManifest(VastVmapParser.loadVmapDocument(vmap()).getAdBreaks(), adClient),
                        duration, reporter);
            } catch (final Exception e) {
                // Any parse or manifest failure is rethrown wrapped in AdException.
                throw new AdException(e);
            }
            return plan;
        };

        // A 60 s feature starting at zero, long enough to hold the mid-roll at 30 s.
        final FakePresentation primary = new FakePresentation(VideoSpecification.newBuilder()
                .setTitleId("B0EXAMPLE1").setContentType(ContentType.Feature).setAudioFormat(AudioFormat.STEREO)
                .setMediaQuality(MediaQuality.HIGHEST).setStartTime(TimeSpan.ZERO).setDuration(TimeSpan.fromSeconds(60)).build());
        final PlaybackEventTransport playbackTransport = new PlaybackEventTransport();
        final AdEventTransport adTransport = new AdEventTransport();
        // Only these four methods answer; the machine's other calls on the resources get the
        // stub's defaults.
        final PlaybackSessionResources resources = stub(PlaybackSessionResources.class, ImmutableMap.of(
                "getTimelineMonitor", mTimelineMonitor,
                "getPlaybackEventTransport", playbackTransport,
                "getAdEventBus", adTransport,
                "getMediaEventReportersAd", adReporters(playbackTransport, adTransport)));
        // The content session answers getConsumptionId only.
        final ContentSession contentSession = stub(ContentSession.class, ImmutableMap.of("getConsumptionId", "consumption"));
        final PlaybackSession session = stub(PlaybackSession.class, ImmutableMap.of(
                "getResources", resources,
                "getContext", stub(PlaybackSessionContext.class, ImmutableMap.of("getContentSession", contentSession))));

        // As the ad-enabled presentation factory joins them.
        final AdEnabledVideoPlayer adPlayer = new AdEnabledVideoPlayer();
        // The machine is given the primary presentation, the ad player and the session; ad clips
        // reach it through plans built by planFactory on the clip factory.
        final AdPlaybackStateMachine machine = new AdEnabledPlaybackStateMachineFactory().newPLSMBasedAdEnabledStateMachine(
                mExecutor, planFactory, uriProxy, new VolumeManager(app), stub(AdvertisingIdCollector.class, ImmutableMap.of()),
                new DiagnosticsOverlayToggler(), app, primary, "AD_SUPPORTED", adPlayer, session);
        // The primary presentation, the ad player and the machine are joined under one
        // presentation that the test drives.
        final AdEnabledVideoPresentation presentation = new MultiPlayerVideoPresentation(primary, adPlayer, machine,
                "AD_SUPPORTED", resources.getTimelineMonitor());
        // The ad player is given the primary's player and the machine only after both exist.
        adPlayer.initialize(primary.getPlayer(), machine);

        // An ordered record of presentation and ad callbacks, compared in full at the end;
        // end-of-break and end-of-clip calls are not recorded.
        final List<String> told = new CopyOnWriteArrayList<>();
        presentation.setListener(new VideoPresentationEventListener() {
            // p == presentation checks that the callback names the joined presentation and not the
            // primary or a clip.
            @Override public void onCompletion(final VideoPresentation p) { told.add("completed " + (p == presentation)); }
            @Override public void onError(final VideoPresentation p, final MediaErrorCode e) { told.add("error " + e); }
            @Override public void onPrepared(final VideoPresentation p, final PlaybackDataSource s) { told.add("prepared " + (p == presentation)); }
            @Override public void onStarted(final VideoPresentation p, final PlaybackDataSource s) { told.add("started"); }
            @Override public void onTerminated() { told.add("terminated"); }
        });
        presentation.setAdEventListener(new AdEnabledVideoEventListener() {
            @Override public void onBeginAdBreak(final AdBreak adBreak) { told.add("break " + adBreak.getId()); }
            @Override public void onEndAdBreak(final AdBreak adBreak) { }
            @Override public void onBeginAdClip(final AdClip adClip) { told.add("clip " + adClip.getAdId()); }
            @Override public void onEndAdClip(final AdClip adClip) { }
            @Override public void onAdBreakError(final AdBreak adBreak, final AdError error) { told.add("break error " + error); }
            @Override public void onAdClipError(final AdClip adClip, final AdError error) { told.add("clip error " + error); }
        });

        // Prepares the primary presentation and starts the machine toward PREPARED.
        presentation.prepareAsync();
        assertTrue("the primary presentation is prepared", primary.mPrepared);
        // The plan comes on the shared executor, here at once.
        awaitState(machine, StandardPlayerStateType.PREPARED);
        // Two breaks, one for each AdBreak in the VMAP.
        assertEquals(2, presentation.getAdPlan().getBreaks().size());

        // The test acts as the device and reports that the primary is prepared.
        primary.mListener.onPrepared(primary, PlaybackDataSource.STREAMING);
        // One set of rendering settings for each player, each on its own surface; the first set
        // must reach the primary, as the assert checks.
        presentation.setRenderingSettings(new VideoRenderingSettings(new Surface(new SurfaceTexture(1))),
                new VideoRenderingSettings(new Surface(new SurfaceTexture(2))));
        assertTrue("the primary surface reaches the primary player", primary.mRendering);
        // Starting playback lets the machine find the break at offset start before any content
        // plays.
        presentation.getPlayer().start();

        // The pre-roll plays before the content.
        awaitState(machine, AdEnabledPlayerStateType.PREPARING_AD);
        // The first clip created belongs to the pre-roll.
        final FakePresentation preRoll = mClipPresentations.get(0);
        // listener() waits until the machine has set a listener on the clip; the clip then reports
        // prepared as a player would.
        preRoll.listener().onPrepared(preRoll, PlaybackDataSource.STREAMING);
        awaitState(machine, AdEnabledPlayerStateType.PLAYING_AD);
        // By the time the machine is in PLAYING_AD, the clip has been started and has received its
        // surface.
        assertTrue(preRoll.mStarted && preRoll.mRendering);
        // Completing the only clip ends the pre-roll break.
        preRoll.mListener.onCompletion(preRoll);

        // Back in the content, the mid-roll waits for its time.
        awaitState(machine, AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK);
        // The primary player is started once the pre-roll is done.
        assertTrue(primary.mStarted);
        // 31000 ms is past the 30 s offset; the timeline monitor reads it through the fake
        // player's getCurrentPosition and the mid-roll begins.
        primary.mPosition.set(31000);
        awaitState(machine, AdEnabledPlayerStateType.PREPARING_AD);
        // The second clip created belongs to the mid-roll.
        final FakePresentation midRoll = mClipPresentations.get(1);
        midRoll.listener().onPrepared(midRoll, PlaybackDataSource.STREAMING);
        awaitState(machine, AdEnabledPlayerStateType.PLAYING_AD);
        midRoll.mListener.onCompletion(midRoll);
        awaitState(machine, AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK);

        // The primary finishing brings the machine to COMPLETED.
        primary.mListener.onCompletion(primary);
        awaitState(machine, StandardPlayerStateType.COMPLETED);
        // Terminating the joined presentation reaches the primary presentation, as the next assert
        // checks.
        presentation.terminate(false);
        assertTrue(primary.mTerminated);
        // Each break entry is followed by its one clip entry, and completion is recorded only
        // once, for the joined presentation.
        assertEquals(Arrays.asList("prepared true", "break preroll", "clip pre", "break midroll", "clip mid",
                "completed true"), told);
        // containsAll rather than equality: order is not checked, and requests beyond these six
        // may also arrive.
        assertTrue(mBeacons.toString(), mBeacons.containsAll(Arrays.asList("/pre/impression", "/pre/start",
                "/pre/complete", "/mid/impression", "/mid/start", "/mid/complete")));
    }

    @Test
    public void theAdsFileIsTheBestThatFitsTheBandwidthWhenTheFilesComeHighestFirst() {
        final Application app = RuntimeEnvironment.getApplication();
        ConfigRegistry.getInstance().initialize(app);
        final DeviceConfiguration device = new DeviceConfiguration();
        device.intialize(app);
        // 1 Mbit/s measured: with the 20 % padding, files up to 800 kbit/s fit.
        final DownloadService downloads = stub(DownloadService.class,
                ImmutableMap.of("getBandwidthStatistics", new BandwidthStatistics(1_000_000, 0, 1)));
        // The chooser reads the bandwidth from the download service and its limits from the
        // device's ad quality config.
        final AdClipMediaFileChooser chooser = new AdClipMediaFileChooser(downloads, AdQualityConfig.getInstance(device));
        final MediaFile high = mp4(1500);
        final MediaFile fits = mp4(600);
        final MediaFile low = mp4(300);

        // 1500 kbit/s exceeds the 800 that fit, and 600 beats 300, so the 600 kbit/s file is
        // picked even though it is listed second.
        assertEquals(fits, chooser.findBestMediaFileForBandwidth(Arrays.asList(high, fits, low)));
    }

    /**
     * A 320x180 progressive mp4 in which only the bitrate in kbit/s varies; the bitrate also goes
     * into the URI, so each file's URI is different.
     */
    private static MediaFile mp4(final int bitrateKbps) {
        return new MediaFile(new VastMediaFile(null, VastMediaFile.DeliveryType.progressive, "video/mp4", bitrateKbps,
                null, null, 320, 180, null, null, null, null, URI.create("http://127.0.0.1/" + bitrateKbps + ".mp4")));
    }

    /**
     * The machine's transitions run on its own thread, and the timeline monitor looks every 200 ms: waits, at most
     * 30 s on a loaded machine, until it is in the state.
     */
    private static void awaitState(final AdPlaybackStateMachine machine, final PlayerStateType type)
            throws InterruptedException {
        // 600 checks 50 ms apart give the 30 s ceiling, and the loop stops early as soon as the
        // state matches.
        for (int i = 0; i < 600 && machine.getCurrentState().getType() != type; i++) {
            Thread.sleep(50);
        }
        // The assert after the loop fails by naming the state actually reached, instead of just
        // timing out.
        assertEquals(type, machine.getCurrentState().getType());
    }

    /**
     * The ad reporters of a session; Aloysius reports live content only, so the dispatcher and the
     * bootstrap loader stay unused.
     */
    private PlaybackMediaEventReporters adReporters(final PlaybackEventTransport playbackTransport,
            final AdEventTransport adTransport) throws Exception {
        // A single queue stub, shared by all the reporters, whose methods all answer with
        // defaults.
        final MediaEventQueue queue = stub(MediaEventQueue.class, ImmutableMap.of());
        // The dispatcher and the bootstrap loader come from unused, since the reporters only hold
        // them here.
        return new PlaybackMediaEventReporters(AloysiusConfig.getInstance(), new ArrayList<>(), Collections.emptySet(), unused(MediaEventDispatcher.class),
                new PeriodicMediaEventScheduler(mScheduler),
                unused(AloysiusBootstrapLoader.class), new AloysiusInterfaceReporterImpl(queue, false),
                new AloysiusTimedTextReporter(queue),
                new AloysiusPlaybackReporter(queue, null, playbackTransport, adTransport, new ConsumptionIdProvider(), AloysiusPlaybackStateTracker.getInstance()),
                new AloysiusDiagnosticsReporter(queue, null, playbackTransport), new AloysiusInteractionReporter(queue, null),
                new AloysiusAdIdentifierReporterImpl(queue), new BatchDispatcherListener(Collections.emptySet()));
    }

    /**
     * Makes an instance without running any constructor, by calling allocateInstance on the
     * runtime's Unsafe, reached by reflection; its fields keep their default values.
     */
    private static <T> T unused(final Class<T> type) throws Exception {
        final java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        final Object unsafe = field.get(null);
        return type.cast(unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type));
    }

    /**
     * An interface answering the named methods with the given values, and the rest with nothing.
     */
    private static <T> T stub(final Class<T> type, final Map<String, Object> answers) {
        // A dynamic proxy, so type must be an interface; the names are checked in order, so an
        // answer given for equals, hashCode or toString takes precedence over the handling below.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (answers.containsKey(method.getName())) {
                return answers.get(method.getName());
            } else if (method.getName().equals("equals")) {
                // Identity equality and the identity hash let the stub work as a map key or set
                // member.
                return proxy == args[0];
            } else if (method.getName().equals("hashCode")) {
                return System.identityHashCode(proxy);
            } else if (method.getName().equals("toString")) {
                return type.getSimpleName();
            } else if (method.getReturnType() == Optional.class) {
                // Guava's Optional gets absent instead of null, so callers can call isPresent on
                // the result.
                return Optional.absent();
            } else if (method.getReturnType() == boolean.class) {
                return false;
            } else if (method.getReturnType() == ImmutableSet.class) {
                return ImmutableSet.of();
            } else if (method.getReturnType().isPrimitive() && method.getReturnType() != void.class) {
                // A proxy cannot return null for a primitive, so long, float and double get a zero
                // of their own type and the rest get the int 0.
                return method.getReturnType() == long.class ? 0L : method.getReturnType() == float.class ? 0f
                        : method.getReturnType() == double.class ? 0d : 0;
            }
            // void methods and any other object type get null.
            return null;
        }));
    }

    /**
     * A presentation whose player a device would drive: it records what it is told and reports as
     * the test says.
     */
    private static final class FakePresentation implements VideoPresentation {
        private final VideoSpecification mSpecification;
        /**
         * Position in milliseconds that the fake player reports; the test moves it past the
         * mid-roll offset.
         */
        private final AtomicLong mPosition = new AtomicLong();
        private final VideoPlayer mPlayer;
        /**
         * Created once, so every call to getPlaybackExperienceController returns the same stub.
         */
        private final PlaybackExperienceController mController = stub(PlaybackExperienceController.class, ImmutableMap.of());
        /**
         * volatile because the machine's thread writes this and the flags below while the test
         * thread reads them.
         */
        private volatile VideoPresentationEventListener mListener;
        private volatile boolean mPrepared;
        private volatile boolean mRendering;
        private volatile boolean mStarted;
        private volatile boolean mTerminated;

        FakePresentation(final VideoSpecification specification) {
            mSpecification = specification;
            // The player answers from the fake's own state, and start and pause flip mStarted.
            mPlayer = (VideoPlayer) Proxy.newProxyInstance(VideoPlayer.class.getClassLoader(),
                    new Class<?>[] {VideoPlayer.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getCurrentPosition":
                                return mPosition.get();
                            case "getPlaybackExperienceController":
                                return mController;
                            case "getDuration":
                                // Milliseconds from the spec: 60000 for the 60 s primary.
                                return mSpecification.getDuration().getTotalMilliseconds();
                            case "start":
                                mStarted = true;
                                return null;
                            case "pause":
                                mStarted = false;
                                return null;
                            case "equals":
                                return proxy == args[0];
                            case "hashCode":
                                return System.identityHashCode(proxy);
                            default:
                                // Boolean methods answer false, since null cannot be returned for
                                // a primitive; other methods get null.
                                return method.getReturnType() == boolean.class ? false : null;
                        }
                    });
        }

        /** The listener that the machine sets while it prepares the presentation, once set. */
        VideoPresentationEventListener listener() throws InterruptedException {
            // The same 30 s ceiling as awaitState; returns null if no listener arrives in time.
            for (int i = 0; i < 600 && mListener == null; i++) {
                Thread.sleep(50);
            }
            return mListener;
        }

        @Override public DiagnosticsController getDiagnosticsController() { return stub(DiagnosticsController.class, ImmutableMap.of()); }
        @Override public VideoPlayer getPlayer() { return mPlayer; }
        @Override public PlaybackEventReporter getReporter() { return stub(PlaybackEventReporter.class, ImmutableMap.of()); }
        @Override public VideoSpecification getSpecification() { return mSpecification; }
        /**
         * Only records the call; the test itself reports prepared through the listener.
         */
        @Override public void prepareAsync() { mPrepared = true; }
        @Override public void setListener(final VideoPresentationEventListener listener) { mListener = listener; }
        /**
         * Records that settings arrived, not which ones.
         */
        @Override public void setRenderingSettings(final VideoRenderingSettings settings) { mRendering = true; }
        @Override public void terminate(final boolean releaseResources) { mTerminated = true; }
    }
}
