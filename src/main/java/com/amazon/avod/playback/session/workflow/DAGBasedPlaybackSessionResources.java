/*
 * Holds the shared services one playback session is built from and returns them unchanged through
 * the PlaybackSessionResources getters. Every reference is checked for null once, in the
 * package-visible constructor, and stored in a final field, so the getters never return null and
 * always return the same instance. The public constructor takes fewer arguments and creates the
 * rest itself before delegating to that constructor. It wraps the DRM system in a license acquirer
 * and reads the download manager, identity and config singletons. It then builds two media event
 * reporter sets, one for main content and one for ads, sharing one consumption id provider, plus a
 * PMET listener on the content bus. The final fields fix only which objects are held; any mutable
 * state lives inside those objects and is shared by every caller of the getters.
 */
package com.amazon.avod.playback.session.workflow;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSessionFailureManager;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Instance is a DAG based resources container.
 */
@Immutable
public class DAGBasedPlaybackSessionResources implements PlaybackSessionResources {
    /**
     * Set once in the constructor and never reassigned, like every field below, so all getters
     * return the instance given at construction.
     */
    private final VideoPlaybackEngineFactory mVideoPlaybackEngineFactory;
    private final ContentSessionFactory mContentSessionFactory;

    private final SmoothStreamingBitrateChangeAdapter mBitrateChangeAdapter;
    private final SmoothStreamingContentEventAdapter mContentEventAdapter;
    private final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * One executor is shared by all playback session components that fetch it through getExecutor;
     * this class never submits work to it or shuts it down.
     */
    private final ExecutorService mExecutor;
    private final DiagnosticDataCollector mDataCollector;
    private final AVODContentUrlPolicyManager mContentUrlPolicyManager;
    private final MediaProfiler mProfiler;
    private final VideoCacheManager mCacheManager;
    private final DownloadService mDownloadService;
    private final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    private final PlaybackSupportEvaluator mPlaybackEvaluator;
    /**
     * In the public constructor this is a new DrmLicenseAcquirer wrapping the same drmSystem that
     * is stored in mDrmSystem, so each resources instance gets its own acquirer over the shared
     * DRM system.
     */
    private final DrmLicenseAcquirer mLicenseAcquirer;
    /**
     * In the public constructor this is UserDownloadManager.getInstance(), read once at
     * construction time.
     */
    private final UserDownloadManager mUserDownloadManager;
    /**
     * In the public constructor this is the identity MediaSystem returned at construction time;
     * the reference is not fetched again later.
     */
    private final AndroidIdentity mIdentity;
    /**
     * In the public constructor this is always the PlaybackConfig.INSTANCE singleton.
     */
    private final PlaybackConfig mPlaybackConfig;
    private final PlaybackHealthServiceController mPlaybackHealthServiceController;
    private final RendererSchemeController mRendererSchemeController;
    private final SubtitlesEngine mSubtitlesEngine;
    private final LifecycleProfiler mLifecycleProfiler;
    private final LiveWindowDuration mLiveWindowDuration;
    private final BaseDrmSystem mDrmSystem;
    private final AdUriProxy mAdUriProxy;
    private final AdPlanFactory mAdPlanFactory;
    private final VideoPlayerLifecyleEventHandler mVideoPlayerLifecyleEventHandler;
    private final TimelineMonitor mTimelineMonitor;
    /**
     * Kept and exposed through getPlaybackMediaEventReportersFactory even after the public
     * constructor has already used it to create the main and ad reporter sets below.
     */
    private final PlaybackMediaEventReporters.Factory mPlaybackMediaEventReportersFactory;
    private final ContentManagementEventBus mContentManagementEventBus;
    private final AdEventTransport mAdEventTransport;
    private final PlaybackSessionFailureManager mPlaybackSessionFailureManager;
    /**
     * The main-content reporter set; in the public constructor it is created with the content
     * management bus and the playback event transport and no ad transport.
     */
    private final PlaybackMediaEventReporters mPlaybackMediaEventReportersMain;
    /**
     * The ad reporter set; in the public constructor it is created with only the ad event
     * transport, with null for the content bus and playback transport.
     */
    private final PlaybackMediaEventReporters mPlaybackMediaEventReportersAd;
    /**
     * In the public constructor this listener is constructed with the same
     * ContentManagementEventBus stored in mContentManagementEventBus.
     */
    private final PmetAcquisitionEventListener mPmetAcquisitionEventListener;

    /**
     * @param videoPlaybackEngineFactory Factory used to produce a new VideoPlaybackEngine
     *            instance.
     * @param contentSessionFactory Factory used to produce a new ContentSession instance.
     * @param bitrateChangeAdapter Smooth Streaming Bitrate Change Adapter.
     * @param contentEventAdapter Smooth Streaming Content Event Adapter.
     * @param eventTransport Smooth Streaming Playback Event Transport.
     * @param executor Executor service for playback session components.
     * @param dataCollector Object to store video playback diagnostic data.
     * @param contentUrlPolicyManager Smooth Streaming content Url policy manager
     * @param profiler The {@link com.amazon.avod.media.framework.profiling.MediaProfiler}
     *            instance.
     * @param cacheManager The {@link VideoCacheManager} instance.
     * @param downloadService The {@link DownloadService} instance.
     * @param eventReporter Video Presentation Event Reporter
     * @param playbackEvaluator Playback Support Evaluator
     * @param drmSystem Drm System
     * @param licenseAcquirer Drm License Acquirer
     * @param downloadManager Download Manager
     * @param identity AndroidIdentity provider
     * @param playbackConfig Playback Configuration
     * @param playbackHealthServiceController Playback Health Service Controller
     * @param rendererSchemeController Renderer Scheme Controller
     * @param subtitlesEngine Subtitles Engine
     * @param lifecycleProfiler Lifecycle profiler
     * @param adUriProxy Ad URI proxy
     * @param adPlanFactory The {@link AdPlanFactory} instance.
     * @param videoPlayerLifecyleEventHandler VideoPlayerLifecyleEventHandler
     * @param timelineMonitor Timeline Monitor
     */
    @VisibleForTesting
    DAGBasedPlaybackSessionResources(@Nonnull final ExecutorService executor,
                                     @Nonnull final ContentSessionFactory contentSessionFactory,
                                     @Nonnull final MediaProfiler profiler,
                                     @Nonnull final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
                                     @Nonnull final PlaybackEventTransport eventTransport,
                                     @Nonnull final DiagnosticDataCollector dataCollector,
                                     @Nonnull final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter,
                                     @Nonnull final SmoothStreamingContentEventAdapter contentEventAdapter,
                                     @Nonnull final AVODContentUrlPolicyManager contentUrlPolicyManager,
                                     @Nonnull final VideoCacheManager cacheManager,
                                     @Nonnull final DownloadService downloadService,
                                     @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
                                     @Nonnull final PlaybackSupportEvaluator playbackEvaluator,
                                     @Nonnull final BaseDrmSystem drmSystem,
                                     @Nonnull final DrmLicenseAcquirer licenseAcquirer,
                                     @Nonnull final UserDownloadManager downloadManager,
                                     @Nonnull final AndroidIdentity identity,
                                     @Nonnull final PlaybackConfig playbackConfig,
                                     @Nonnull final PlaybackHealthServiceController playbackHealthServiceController,
                                     @Nonnull final RendererSchemeController rendererSchemeController,
                                     @Nonnull final SubtitlesEngine subtitlesEngine,
                                     @Nonnull final LifecycleProfiler lifecycleProfiler,
                                     @Nonnull final LiveWindowDuration liveWindowDuration,
                                     @Nonnull final AdUriProxy adUriProxy,
                                     @Nonnull final AdPlanFactory adPlanFactory,
                                     @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
                                     @Nonnull final TimelineMonitor timelineMonitor,
                                     @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
                                     @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                     @Nonnull final AdEventTransport adEventTransport,
                                     @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
                                     @Nonnull final PlaybackMediaEventReporters playbackMediaEventReportersMain,
                                     @Nonnull final PlaybackMediaEventReporters playbackMediaEventReportersAd,
                                     @Nonnull final PmetAcquisitionEventListener pmetAcquisitionEventListener) {

        // The @Nonnull annotations are not enforced at runtime; these checkNotNull calls are. Each
        // throws NullPointerException with the given name as its message. Checks run in this
        // assignment order, not parameter order, so the first null in this list is the one
        // reported. For example, if both executor and videoPlaybackEngineFactory are null, the
        // message is "videoPlaybackEngineFactory", because that check runs five lines before the
        // executor check.
        mVideoPlaybackEngineFactory = Preconditions.checkNotNull(videoPlaybackEngineFactory, "videoPlaybackEngineFactory");
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "contentSessionFactory");
        mBitrateChangeAdapter = Preconditions.checkNotNull(bitrateChangeAdapter, "bitrateChangeAdapter");
        mContentEventAdapter = Preconditions.checkNotNull(contentEventAdapter, "contentEventAdapter");
        mPlaybackEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mDataCollector = Preconditions.checkNotNull(dataCollector, "dataCollector");
        mContentUrlPolicyManager = Preconditions.checkNotNull(contentUrlPolicyManager, "contentUrlPolicyManager");
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
        mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mPlaybackEvaluator = Preconditions.checkNotNull(playbackEvaluator, "playbackEvaluator");
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer, "licenseAcquirer");
        // The message here is "userDownloadManager", not the parameter name downloadManager. That
        // string is what appears in the exception when this argument is null.
        mUserDownloadManager = Preconditions.checkNotNull(downloadManager, "userDownloadManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mPlaybackHealthServiceController = Preconditions.checkNotNull(playbackHealthServiceController, "playbackHealthServiceController");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mSubtitlesEngine = Preconditions.checkNotNull(subtitlesEngine, "subtitlesEngine");
        mLifecycleProfiler = Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        // LiveWindowDuration is taken as given; no range or sign check is applied to it here.
        mLiveWindowDuration = Preconditions.checkNotNull(liveWindowDuration, "liveWindowDuration");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mAdUriProxy = Preconditions.checkNotNull(adUriProxy, "adUriProxy");
        mAdPlanFactory = Preconditions.checkNotNull(adPlanFactory, "adPlanFactory");
        // Same null check as the others, split over two lines only for length.
        mVideoPlayerLifecyleEventHandler = Preconditions.checkNotNull(videoPlayerLifecyleEventHandler,
                "videoPlayerLifecyleEventHandler");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        // Same null check as the others, split over two lines only for length; the factory is
        // stored even though callers of the package-visible constructor supply ready-made reporter
        // sets.
        mPlaybackMediaEventReportersFactory = Preconditions.checkNotNull(playbackMediaEventReportersFactory,
                "playbackMediaEventReportersFactory");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mPlaybackSessionFailureManager = Preconditions.checkNotNull(playbackSessionFailureManager, "playbackSessionFailureManager");
        // The main and ad reporter sets must both be non-null, so when the public constructor
        // delegates here, the factory's create call must have returned a non-null set for each
        // call. Otherwise construction fails with this name in the message.
        mPlaybackMediaEventReportersMain = Preconditions.checkNotNull(playbackMediaEventReportersMain, "playbackMediaEventReportersMain");
        mPlaybackMediaEventReportersAd = Preconditions.checkNotNull(playbackMediaEventReportersAd, "playbackMediaEventReportersAd");
        // Last check; only once every argument has passed does the object exist, so a partly
        // filled instance is never observable.
        mPmetAcquisitionEventListener = Preconditions.checkNotNull(pmetAcquisitionEventListener, "pmetAcquisitionEventListener");
    }

    /**
     * @param videoPlaybackEngineFactory Factory used to produce a new VideoPlaybackEngine
     *            instance.
     * @param contentSessionFactory Factory used to produce a new ContentSession instance.
     * @param bitrateChangeAdapter Smooth Streaming Bitrate Change Adapter.
     * @param contentEventAdapter Smooth Streaming Content Event Adapter.
     * @param eventTransport Smooth Streaming Playback Event Transport.
     * @param executor Executor service for playback session components.
     * @param dataCollector Object to store video playback diagnostic data.
     * @param contentUrlPolicyManager Smooth Streaming content Url policy manager
     * @param profiler The {@link com.amazon.avod.media.framework.profiling.MediaProfiler}
     *            instance.
     * @param cacheManager The {@link VideoCacheManager} instance.
     * @param downloadService The {@link DownloadService} instance.
     * @param eventReporter Video Presentation Event Reporter
     * @param playbackEvaluator Playback Support Evaluator
     * @param drmSystem Drm System
     * @param playbackHealthServiceController Playback Health Service Controller
     * @param rendererSchemeController Renderer Scheme Controller
     * @param subtitlesEngine Subtitles Engine
     * @param lifecycleProfiler Lifecycle profiler
     * @param adUriProxy Ad URI proxy
     * @param adPlanFactory The {@link AdPlanFactory} instance.
     * @param videoPlayerLifecyleEventHandler VideoPlayerLifecyleEventHandler
     * @param timelineMonitor Timeline Monitor
     * @param consumptionIdProvider Consumption id provider for the main and ad event reporters
     */
    public DAGBasedPlaybackSessionResources(@Nonnull final ExecutorService executor,
                                            @Nonnull final ContentSessionFactory contentSessionFactory,
                                            @Nonnull final MediaProfiler profiler,
                                            @Nonnull final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
                                            @Nonnull final PlaybackEventTransport eventTransport,
                                            @Nonnull final DiagnosticDataCollector dataCollector,
                                            @Nonnull final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter,
                                            @Nonnull final SmoothStreamingContentEventAdapter contentEventAdapter,
                                            @Nonnull final AVODContentUrlPolicyManager contentUrlPolicyManager,
                                            @Nonnull final VideoCacheManager cacheManager,
                                            @Nonnull final DownloadService downloadService,
                                            @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
                                            @Nonnull final PlaybackSupportEvaluator playbackEvaluator,
                                            @Nonnull final BaseDrmSystem drmSystem,
                                            @Nonnull final PlaybackHealthServiceController playbackHealthServiceController,
                                            @Nonnull final RendererSchemeController rendererSchemeController,
                                            @Nonnull final SubtitlesEngine subtitlesEngine,
                                            @Nonnull final LifecycleProfiler lifecycleProfiler,
                                            @Nonnull final LiveWindowDuration liveWindowDuration,
                                            @Nonnull final AdUriProxy adUriProxy,
                                            @Nonnull final AdPlanFactory adPlanFactory,
                                            @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
                                            @Nonnull final TimelineMonitor timelineMonitor,
                                            @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
                                            @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                            @Nonnull final AdEventTransport adEventTransport,
                                            @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
                                            @Nonnull final ConsumptionIdProvider consumptionIdProvider) {
        // Java evaluates every argument here before the delegated constructor runs its null
        // checks. So new DrmLicenseAcquirer(drmSystem), the singleton lookups and both factory
        // create calls happen first. A null playbackMediaEventReportersFactory therefore fails
        // inside its create call, not with the named message in the checks. The first create
        // builds the main set from the content bus and playback transport with the flag true. The
        // second builds the ad set from only the ad transport with the flag false. Both share
        // consumptionIdProvider, which is not stored or null-checked by this class.
        this(executor, contentSessionFactory, profiler, videoPlaybackEngineFactory, eventTransport,
                dataCollector, bitrateChangeAdapter, contentEventAdapter, contentUrlPolicyManager, cacheManager,
                downloadService, eventReporter, playbackEvaluator, drmSystem,
                new DrmLicenseAcquirer(drmSystem),
                UserDownloadManager.getInstance(),
                MediaSystem.getInstance().getIdentity(),
                PlaybackConfig.INSTANCE,
                playbackHealthServiceController,
                rendererSchemeController,
                subtitlesEngine,
                lifecycleProfiler,
                liveWindowDuration,
                adUriProxy,
                adPlanFactory,
                videoPlayerLifecyleEventHandler,
                timelineMonitor,
                playbackMediaEventReportersFactory,
                contentManagementEventBus,
                adEventTransport,
                playbackSessionFailureManager,
                playbackMediaEventReportersFactory.create(
                        contentManagementEventBus,
                        eventTransport,
                        null,
                        consumptionIdProvider,
                        true),
                playbackMediaEventReportersFactory.create(
                        null,
                        null,
                        adEventTransport,
                        consumptionIdProvider,
                        false),
                new PmetAcquisitionEventListener(contentManagementEventBus));
    }

    /**
     * Returns the AdEventTransport despite the Bus in the method name; in the public constructor
     * this is the same transport the ad reporter set was created with.
     */
    @Override
    @Nonnull
    public AdEventTransport getAdEventBus() {
        return mAdEventTransport;
    }

    /**
     * Returns the factory supplied at construction; this class builds no ad plans itself.
     */
    @Override
    @Nonnull
    public AdPlanFactory getAdPlanFactory() {
        return mAdPlanFactory;
    }

    /**
     * Returns the ad URI proxy supplied at construction, unchanged.
     */
    @Override
    @Nonnull
    public AdUriProxy getAdUriProxy() {
        return mAdUriProxy;
    }

    /**
     * Returns the bitrate change adapter supplied at construction.
     */
    @Override
    @Nonnull
    public SmoothStreamingBitrateChangeAdapter getBitrateChangeAdapter() {
        return mBitrateChangeAdapter;
    }

    /**
     * Returns the cache manager supplied at construction; cache contents are managed entirely by
     * that object.
     */
    @Override
    @Nonnull
    public VideoCacheManager getCacheManager() {
        return mCacheManager;
    }

    /**
     * Returns the content event adapter supplied at construction.
     */
    @Override
    @Nonnull
    public SmoothStreamingContentEventAdapter getContentEventAdapter() {
        return mContentEventAdapter;
    }

    /**
     * Same bus the main reporter set and the PMET listener were built with in the public
     * constructor, so events posted to it reach those two objects' wiring.
     */
    @Override
    @Nonnull
    public ContentManagementEventBus getContentManagementEventBus() {
        return mContentManagementEventBus;
    }

    /**
     * Returns the factory as given; each call hands back the same factory, and any new
     * ContentSession comes from calling the factory, not from this getter.
     */
    @Override
    @Nonnull
    public ContentSessionFactory getContentSessionFactory() {
        return mContentSessionFactory;
    }

    /**
     * Returns the content URL policy manager supplied at construction.
     */
    @Override
    @Nonnull
    public AVODContentUrlPolicyManager getContentUrlPolicyManager() {
        return mContentUrlPolicyManager;
    }

    /**
     * Returns the diagnostic collector; every component that fetches it writes to the same
     * instance.
     */
    @Override
    @Nonnull
    public DiagnosticDataCollector getDataCollector() {
        return mDataCollector;
    }

    /**
     * Returns the UserDownloadManager held in mUserDownloadManager, which is the process singleton
     * when built through the public constructor.
     */
    @Override
    @Nonnull
    public UserDownloadManager getDownloadManager() {
        return mUserDownloadManager;
    }

    /**
     * Returns the download service supplied at construction.
     */
    @Override
    @Nonnull
    public DownloadService getDownloadService() {
        return mDownloadService;
    }

    /**
     * Same DRM system that the license acquirer returned by getLicenseAcquirer wraps when built
     * through the public constructor.
     */
    @Override
    @Nonnull
    public BaseDrmSystem getDrmSystem() {
        return mDrmSystem;
    }

    /**
     * Returns the presentation event reporter supplied at construction; it is separate from the
     * two media event reporter sets.
     */
    @Override
    @Nonnull
    public SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    /**
     * Returns the shared executor; its lifecycle is owned by whoever created it.
     */
    @Override
    @Nonnull
    public ExecutorService getExecutor() {
        return mExecutor;
    }

    /**
     * Returns the identity captured at construction; if MediaSystem later holds a different
     * identity object, this getter still returns the earlier reference.
     */
    @Override
    @Nonnull
    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    /**
     * Returns the acquirer created at construction time, so repeated calls share one acquirer
     * instead of creating one per call.
     */
    @Override
    @Nonnull
    public DrmLicenseAcquirer getLicenseAcquirer() {
        return mLicenseAcquirer;
    }

    /**
     * Returns the lifecycle profiler supplied at construction, distinct from the MediaProfiler
     * returned by getProfiler.
     */
    @Override
    @Nonnull
    public LifecycleProfiler getLifecycleProfiler() {
        return mLifecycleProfiler;
    }

    /**
     * Returns the live window duration exactly as supplied, with no range or sign check applied
     * here.
     */
    @Override
    @Nonnull
    public LiveWindowDuration getLiveWindowDuration() {
        return mLiveWindowDuration;
    }

    /**
     * Ad-side reporter set, built without a content bus or playback transport in the public
     * constructor.
     */
    @Override
    @Nonnull
    public PlaybackMediaEventReporters getMediaEventReportersAd() {
        return mPlaybackMediaEventReportersAd;
    }

    /**
     * Main-content reporter set, built with the content bus and playback transport in the public
     * constructor.
     */
    @Override
    @Nonnull
    public PlaybackMediaEventReporters getMediaEventReportersMain() {
        return mPlaybackMediaEventReportersMain;
    }

    /**
     * Returns PlaybackConfig.INSTANCE when built through the public constructor, or the injected
     * config otherwise.
     */
    @Override
    @Nonnull
    public PlaybackConfig getPlaybackConfig() {
        return mPlaybackConfig;
    }

    /**
     * Same transport the main reporter set was created with in the public constructor.
     */
    @Override
    @Nonnull
    public PlaybackEventTransport getPlaybackEventTransport() {
        return mPlaybackEventTransport;
    }

    /**
     * Returns the health service controller supplied at construction.
     */
    @Override
    @Nonnull
    public PlaybackHealthServiceController getPlaybackHealthServiceController() {
        return mPlaybackHealthServiceController;
    }

    /**
     * Returns the factory itself; calling create on it produces reporter sets separate from the
     * main and ad sets held here.
     */
    @Override
    @Nonnull
    public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
        return mPlaybackMediaEventReportersFactory;
    }

    /**
     * Returns the failure manager supplied at construction; all components fetching it share the
     * same instance.
     */
    @Override
    @Nonnull
    public PlaybackSessionFailureManager getPlaybackSessionFailureManager() {
        return mPlaybackSessionFailureManager;
    }

    /**
     * Returns the support evaluator passed in as playbackEvaluator.
     */
    @Override
    @Nonnull
    public PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
        return mPlaybackEvaluator;
    }

    /**
     * Returns the listener built once at construction on the content management bus, not a new one
     * per call.
     */
    @Override
    @Nonnull
    public PmetAcquisitionEventListener getPmetAcquisitionEventListener() {
        return mPmetAcquisitionEventListener;
    }

    /**
     * Returns the MediaProfiler supplied at construction.
     */
    @Override
    @Nonnull
    public MediaProfiler getProfiler() {
        return mProfiler;
    }

    /**
     * Returns the renderer scheme controller supplied at construction.
     */
    @Override
    @Nonnull
    public RendererSchemeController getRendererSchemeController() {
        return mRendererSchemeController;
    }

    /**
     * Returns the subtitles engine supplied at construction; all callers share one engine.
     */
    @Override
    @Nonnull
    public SubtitlesEngine getSubtitlesEngine() {
        return mSubtitlesEngine;
    }

    /**
     * Returns the timeline monitor supplied at construction, written on one line but otherwise
     * like the other getters.
     */
    @Override
    @Nonnull
    public TimelineMonitor getTimelineMonitor() { return mTimelineMonitor; }

    /**
     * Returns the engine factory; as with the content session factory, engines come from calling
     * it, not from this getter.
     */
    @Override
    @Nonnull
    public VideoPlaybackEngineFactory getVideoPlaybackEngineFactory() {
        return mVideoPlaybackEngineFactory;
    }

    /**
     * Returns the lifecycle event handler supplied at construction; the type name is used as
     * spelled in its declaration.
     */
    @Override
    @Nonnull
    public VideoPlayerLifecyleEventHandler getVideoPlayerLifecyleEventHandler() { return mVideoPlayerLifecyleEventHandler; }
}
