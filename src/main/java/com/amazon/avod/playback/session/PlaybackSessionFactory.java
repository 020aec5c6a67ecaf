/*
 * Builds one playback session per request, choosing between a workflow-based session and a
 * lifecycle state machine. The constructor receives long-lived collaborators, null-checks them and
 * keeps them for every session. newPlaybackSession then creates a fresh set of per-session objects
 * on each call and wires them into the chosen implementation. A single PlaybackEventTransport made
 * per call is handed to the diagnostics collector, both smooth-streaming adapters, the URL policy
 * manager, the engine factory and the session, so those components share one event channel that no
 * other session sees. Providers held here are resolved inside newPlaybackSession, once per
 * session, rather than at construction.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.workflow.PlayerLifecycleWorkflow;
import com.amazon.avod.playback.session.workflow.TaskSchedulerBasedPlaybackSession;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollectorProvider;
import com.amazon.avod.playback.smoothstream.fsm.PlayerLifecycleStateMachine;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * With this scope the injector hands out one factory, so the collaborators below are shared by
 * every session it builds, while per-session objects are created anew on each newPlaybackSession
 * call.
 */
@Singleton
public class PlaybackSessionFactory {

    private final MediaSystemSharedContext mSharedContext;
    private final ContentSessionFactory mContentSessionFactory;
    private final MediaProfiler mProfiler;
    private final BaseDrmSystem mDrmSystem;
    private final VideoCacheManager mCacheManager;
    private final DownloadService mDownloadService;
    /**
     * Kept as a Provider so get() runs once per session in newPlaybackSession; the instance it
     * returns is shared within that session by the bitrate adapter, the failure manager and the
     * session itself.
     */
    private final Provider<SmoothStreamingVideoPresentationEventReporter> mReporterProvider;
    /**
     * Resolved once per session and handed straight to the new AVODContentUrlPolicyManager.
     */
    private final Provider<ContentUrlFetcher> mUrlFetcherProvider;
    private final PlaybackSupportEvaluator mPlaybackEvaluator;
    private final RendererSchemeController mRendererSchemeController;
    private final PlayerLifecycleWorkflow mPlayerLifecycleWorkflow;
    /**
     * Only resolved when the workflow-based session is chosen, because the conditional in
     * newPlaybackSession evaluates just one branch.
     */
    private final Provider<AdPlanFactory> mAdPlanFactoryProvider;
    private final AdUriProxy mAdUriProxy;
    /**
     * Resolved once per session in either branch and passed to the session constructor.
     */
    private final Provider<PlaybackMediaEventReporters.Factory> mPlaybackMediaEventReportersFactoryProvider;
    private final QOSCommunicationService mQOSCommunicationService;
    /**
     * Not injected: the constructor copies PlaybackConfig.INSTANCE, and only the state-machine
     * branch receives it.
     */
    private final PlaybackConfig mPlaybackConfig;

    /**
     * Injection point. Creates a new PlaybackSessionFactory which can create new
     * PlaybackSession instances.
     *
     * @param mSharedContext Context used for requesting the shared thread pool.
     * @param mContentSessionFactory Reference to the overall ContentSessionFactory to be passed to
     *        the constructed PlaybackSession instances.
     * @param mCacheManager Reference to the overall CacheManager to be passed to the constructed
     *        PlaybackSession instances.
     * @param mDownloadService Reference to the overall DownloadService to be passed to the
     *        constructed PlaybackSession instances.
     * @param mReporterProvider Provider of the reporter that tracks video presentation metrics.
     * @param mUrlFetcherProvider Provider of the ContentUrlFetcher that will handle resolving
     *        URL vending metadata.
     * @param mPlaybackEvaluator Playback Support Evaluator used for assessing the device support.
     * @param mRendererSchemeController the RendererSchemeController
     */
    @Inject
    PlaybackSessionFactory(
            @Nonnull final MediaSystemSharedContext mSharedContext,
            @Nonnull final ContentSessionFactory mContentSessionFactory,
            @Nonnull final MediaProfiler mProfiler,
            @Nonnull final BaseDrmSystem mDrmSystem,
            @Nonnull final VideoCacheManager mCacheManager,
            @Nonnull final DownloadService mDownloadService,
            @Nonnull final Provider<SmoothStreamingVideoPresentationEventReporter> mReporterProvider,
            @Nonnull final Provider<ContentUrlFetcher> mUrlFetcherProvider,
            @Nonnull final PlaybackSupportEvaluator mPlaybackEvaluator,
            @Nonnull final RendererSchemeController mRendererSchemeController,
            @Nonnull final PlayerLifecycleWorkflow playerLifecycleWorkflow,
            @Nonnull final Provider<AdPlanFactory> adPlanFactoryProvider,
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final Provider<PlaybackMediaEventReporters.Factory> playbackMediaEventReportersFactoryProvider,
            @Nonnull final QOSCommunicationService qosCommunicationService) {
        // Each checkNotNull throws a NullPointerException carrying the given name, so a missing
        // dependency fails here at injection rather than later when a session is built.
        this.mSharedContext = Preconditions.checkNotNull(mSharedContext, "sharedContext");
        this.mContentSessionFactory = Preconditions.checkNotNull(mContentSessionFactory,
                "contentSessionFactory");
        this.mProfiler = Preconditions.checkNotNull(mProfiler, "profiler");
        this.mDrmSystem = Preconditions.checkNotNull(mDrmSystem, "drmSystem");
        this.mCacheManager = Preconditions.checkNotNull(mCacheManager, "cacheManager");
        this.mDownloadService = Preconditions.checkNotNull(mDownloadService, "downloadService");
        this.mReporterProvider =
                Preconditions.checkNotNull(mReporterProvider, "reporterProvider");
        this.mUrlFetcherProvider =
                Preconditions.checkNotNull(mUrlFetcherProvider, "urlFetcherProvider");
        this.mPlaybackEvaluator =
                Preconditions.checkNotNull(mPlaybackEvaluator, "playbackEvaluator");
        this.mRendererSchemeController = Preconditions.checkNotNull(mRendererSchemeController,
                "rendererSchemeController");
        this.mPlayerLifecycleWorkflow = Preconditions.checkNotNull(playerLifecycleWorkflow,
                "playerLifecycleWorkflow");
        this.mAdPlanFactoryProvider =
                              Preconditions.checkNotNull(adPlanFactoryProvider, "adPlanFactoryProvider");
        this.mAdUriProxy =
                              Preconditions.checkNotNull(adUriProxy, "adUriProxy");
        this.mPlaybackMediaEventReportersFactoryProvider =
                Preconditions.checkNotNull(playbackMediaEventReportersFactoryProvider, "playbackMediaEventReportersFactoryProvider");
        this.mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
        mPlaybackConfig = PlaybackConfig.INSTANCE;
    }

    /**
     * Instantiates a new PlaybackSession from some internal data and the given
     * parameters.
     *
     * @param useWorkflowBasedSession if true, the created {@link PlaybackSession} will be a
     *   workflow based {@link TaskSchedulerBasedPlaybackSession}. Otherwise, a
     *   {@link PlayerLifecycleStateMachine} will be used.
     * @param videoOptions VideoOptions object for the given request.
     * @return The new PlaybackSession instance.
     */
    public PlaybackSession newPlaybackSession(final boolean useWorkflowBasedSession,
            @Nonnull final VideoOptions videoOptions) {
        // A null videoOptions throws here, before any per-session object is created.
        Preconditions.checkNotNull(videoOptions, "videoOptions");
        // Created fresh for every call; the same instance goes to the collector, both adapters,
        // the URL policy manager, the engine factory and the session, so they all publish and
        // listen on it.
        final PlaybackEventTransport eventTransport = new PlaybackEventTransport();
        // Also created per session, and passed only to the session constructor in either branch.
        final ContentManagementEventBus contentEventBus = new ContentManagementEventBus();
        // Unlike the two transports above, this one is taken from the injected QOS service rather
        // than created here, and it is passed to the session in both branches.
        final AdEventTransport qosEventTransport = mQOSCommunicationService.getEventTransport();

        // A new provider is built around this session's transport just to produce one collector;
        // the provider itself is not kept.
        final DiagnosticDataCollector diagnosticDataCollector =
                new DiagnosticDataCollectorProvider(eventTransport).newCollector();
        final SmoothStreamingVideoPresentationEventReporter videoPresentationEventReporter =
                mReporterProvider.get();

        // Combines the session transport with the reporter and the
        // SmoothStreamingPlaybackConfig.INSTANCE settings.
        final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter =
                new SmoothStreamingBitrateChangeAdapter(eventTransport,
                        videoPresentationEventReporter, SmoothStreamingPlaybackConfig.INSTANCE);

        final SmoothStreamingContentEventAdapter contentEventAdapter =
                new SmoothStreamingContentEventAdapter(eventTransport);

        final PlaybackHealthServiceController healthServiceController =
                new PlaybackHealthServiceController();

        // Each session gets its own URL fetcher from the provider, while the policy manager shares
        // the factory-wide cache manager.
        final AVODContentUrlPolicyManager urlPolicyManager = new AVODContentUrlPolicyManager(
                mUrlFetcherProvider.get(), eventTransport, mCacheManager);

        // The engine factory holds the shared profiler, DRM system and renderer controller, plus
        // this session's transport.
        final VideoPlaybackEngineFactory playerEngineFactory = new VideoPlaybackEngineFactory(
                mProfiler, mDrmSystem, eventTransport, mRendererSchemeController);

        final SubtitlesEngine subtitlesEngine = new SubtitlesEngine();
        // Not declared final but never reassigned; the same object goes to either session type.
        LiveWindowDuration liveWindowDuration = new LiveWindowDuration();

        final TimelineMonitor timelineMonitor = new TimelineMonitor();

        // Uses the public constructor, so it takes its policy from
        // PlaybackSessionFailureManagerPolicy.getInstance(); it reuses this session's reporter and
        // the factory-wide renderer controller and cache manager.
        final PlaybackSessionFailureManager failureManager = new PlaybackSessionFailureManager(
                mRendererSchemeController,
                videoPresentationEventReporter,
                mCacheManager);
        // Only the selected constructor runs, so its provider calls happen only for that branch.
        // The workflow session additionally receives the PlayerLifecycleWorkflow, the ad URI
        // proxy, an AdPlanFactory and a new VideoPlayerLifecyleEventHandler, while the state
        // machine receives mPlaybackConfig instead. Both take the same executor from the shared
        // context. The argument order differs between the two constructors, for example where
        // timelineMonitor and videoOptions sit, so any edit must be matched against each signature
        // separately.
        return useWorkflowBasedSession ?
                new TaskSchedulerBasedPlaybackSession(mPlayerLifecycleWorkflow,
                        mSharedContext.getExecutorService(), mContentSessionFactory,
                        mProfiler, playerEngineFactory, eventTransport, diagnosticDataCollector,
                        bitrateChangeAdapter, contentEventAdapter, urlPolicyManager, mCacheManager,
                        mDownloadService, videoPresentationEventReporter, mPlaybackEvaluator,
                        mDrmSystem, healthServiceController, mRendererSchemeController,
                        subtitlesEngine, liveWindowDuration, mAdUriProxy, mAdPlanFactoryProvider.get(),
                        new VideoPlayerLifecyleEventHandler(), videoOptions, timelineMonitor,
                        mPlaybackMediaEventReportersFactoryProvider.get(), contentEventBus, qosEventTransport,
                        failureManager) :
                new PlayerLifecycleStateMachine(mSharedContext.getExecutorService(),
                        mContentSessionFactory, mProfiler, playerEngineFactory, eventTransport,
                        diagnosticDataCollector, bitrateChangeAdapter, contentEventAdapter,
                        urlPolicyManager, mCacheManager, mDownloadService,
                        videoPresentationEventReporter, mPlaybackEvaluator, mDrmSystem,
                        healthServiceController, mRendererSchemeController, subtitlesEngine,
                        liveWindowDuration, videoOptions,
                        mPlaybackMediaEventReportersFactoryProvider.get(), contentEventBus, timelineMonitor,
                        qosEventTransport, failureManager, mPlaybackConfig);
    }

}
