/*
 * Bundles the collaborators a playback session needs, checks each for null once in the
 * constructor, and hands them back unchanged through the getters that PlaybackSessionResources
 * requires. The public constructor takes the caller's services plus a consumption id provider and
 * builds the rest itself: a license acquirer over the given DRM system, process-wide instances for
 * downloads, identity and playback config, a main and an ad set of media event reporters, and a
 * PMET listener on the content management bus. The package-visible constructor takes every
 * dependency directly, so tests can substitute each one. Three getters throw
 * UnsupportedOperationException instead of returning a value.
 */
package com.amazon.avod.playback.smoothstream.fsm;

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
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A POJO that encapsulates the playback session resources.
 */
@Deprecated
@Immutable
public class PLSMBasedPlaybackSessionResources implements PlaybackSessionResources {

    private final VideoPlaybackEngineFactory mVideoPlaybackEngineFactory;
    private final ContentSessionFactory mContentSessionFactory;
    private final SmoothStreamingBitrateChangeAdapter mBitrateChangeAdapter;
    private final SmoothStreamingContentEventAdapter mContentEventAdapter;
    private final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Shared executor returned as is by getExecutor; this class never shuts it down, so whoever
     * supplied it owns its lifecycle.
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
     * On the public construction path this is built from the same DRM system stored in mDrmSystem,
     * so both getters refer to one DRM system.
     */
    private final DrmLicenseAcquirer mLicenseAcquirer;
    /**
     * On the public path this is the UserDownloadManager singleton, not a per-session object, so
     * state changed through it is seen process-wide.
     */
    private final UserDownloadManager mUserDownloadManager;
    /**
     * On the public path this comes from the MediaSystem singleton at construction time; a later
     * change to that identity is not reflected here.
     */
    private final AndroidIdentity mIdentity;
    /**
     * On the public path this is always PlaybackConfig.INSTANCE.
     */
    private final PlaybackConfig mPlaybackConfig;
    private final PlaybackHealthServiceController mPlaybackHealthServiceController;
    private final RendererSchemeController mRendererSchemeController;
    private final SubtitlesEngine mSubtitlesEngine;
    private final LifecycleProfiler mLifecycleProfiler;
    private final LiveWindowDuration mLiveWindowDuration;
    private final BaseDrmSystem mDrmSystem;
    private final TimelineMonitor mTimelineMonitor;
    /**
     * Kept even after it is used to build the two reporter sets below, so callers can create
     * further reporter sets with the same factory.
     */
    private final PlaybackMediaEventReporters.Factory mPlaybackMediaEventReportersFactory;
    private final ContentManagementEventBus mContentManagementEventBus;
    private final AdEventTransport mAdEventTransport;
    private final PlaybackSessionFailureManager mPlaybackSessionFailureManager;
    /**
     * Reporter set for main content, created with the content management bus and playback event
     * transport but no ad transport.
     */
    private final PlaybackMediaEventReporters mPlaybackMediaEventReportersMain;
    /**
     * Reporter set for ads, created with only the ad transport; its content bus and playback
     * transport arguments are null.
     */
    private final PlaybackMediaEventReporters mPlaybackMediaEventReportersAd;
    private final PmetAcquisitionEventListener mPmetAcquisitionEventListener;

    /**
     * Constructs a new {@link PLSMBasedPlaybackSessionResources}.
     */
    @VisibleForTesting
    PLSMBasedPlaybackSessionResources(
            @Nonnull final ExecutorService executor,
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
            @Nonnull final UserDownloadManager userDownloadManager,
            @Nonnull final AndroidIdentity identity,
            @Nonnull final PlaybackConfig playbackConfig,
            @Nonnull final PlaybackHealthServiceController playbackHealthServiceController,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final SubtitlesEngine subtitlesEngine,
            @Nonnull final LifecycleProfiler lifecycleProfiler,
            @Nonnull final LiveWindowDuration liveWindowDuration,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
            @Nonnull final ContentManagementEventBus contentManagementEventBus,
            @Nonnull final AdEventTransport adEventTransport,
            @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReportersMain,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReportersAd,
            @Nonnull final PmetAcquisitionEventListener pmetAcquisitionEventListener) {

        // Each check throws NullPointerException with the parameter name as its message, so the
        // first null argument aborts construction and no half-built object escapes. The checks run
        // in field order, not parameter order, so with two nulls the reported name is the earlier
        // field here.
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
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer,"licenseAcquirer");
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager,"userDownloadManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mPlaybackHealthServiceController = Preconditions.checkNotNull(playbackHealthServiceController, "playbackHealthServiceController");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mSubtitlesEngine = Preconditions.checkNotNull(subtitlesEngine, "subtitlesEngine");
        mLifecycleProfiler = Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        mLiveWindowDuration = Preconditions.checkNotNull(liveWindowDuration, "liveWindowDuration");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        mPlaybackMediaEventReportersFactory = Preconditions.checkNotNull(playbackMediaEventReportersFactory, "playbackMediaEventReportersFactory");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mPlaybackSessionFailureManager = Preconditions.checkNotNull(playbackSessionFailureManager, "playbackSessionFailureManager");
        mPlaybackMediaEventReportersMain = Preconditions.checkNotNull(playbackMediaEventReportersMain, "playbackMediaEventReportersMain");
        mPlaybackMediaEventReportersAd = Preconditions.checkNotNull(playbackMediaEventReportersAd, "playbackMediaEventReportersAd");
        mPmetAcquisitionEventListener = Preconditions.checkNotNull(pmetAcquisitionEventListener, "pmetAcquisitionEventListener");
    }

    /**
     * Production constructor: the caller supplies only session-specific services plus a
     * consumption id provider, which is not stored but passed into both reporter sets. The license
     * acquirer, download manager, identity, config, reporters and PMET listener are derived here
     * rather than passed in.
     */
    public PLSMBasedPlaybackSessionResources(
            @Nonnull final ExecutorService executor,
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
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
            @Nonnull final ContentManagementEventBus contentManagementEventBus,
            @Nonnull final AdEventTransport adEventTransport,
            @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
            @Nonnull final ConsumptionIdProvider consumptionIdProvider) {
        // All arguments are evaluated before the delegated null checks run, so a null
        // playbackMediaEventReportersFactory fails at its create call with an unnamed
        // NullPointerException rather than the named check. Likewise, if create returns null, the
        // checks for the reporter parameters reject it. Both create calls share one consumption id
        // provider but differ in wiring. The main call passes the content bus, event transport,
        // null and true. The ad call passes null, null, the ad transport and false.
        this(executor,
                contentSessionFactory,
                profiler,
                videoPlaybackEngineFactory,
                eventTransport,
                dataCollector,
                bitrateChangeAdapter,
                contentEventAdapter,
                contentUrlPolicyManager,
                cacheManager,
                downloadService,
                eventReporter,
                playbackEvaluator,
                drmSystem,
                new DrmLicenseAcquirer(drmSystem),
                UserDownloadManager.getInstance(),
                MediaSystem.getInstance().getIdentity(),
                PlaybackConfig.INSTANCE,
                playbackHealthServiceController,
                rendererSchemeController,
                subtitlesEngine,
                lifecycleProfiler,
                liveWindowDuration,
                timelineMonitor,
                playbackMediaEventReportersFactory,
                contentManagementEventBus,
                adEventTransport,
                playbackSessionFailureManager,
                playbackMediaEventReportersFactory.create(contentManagementEventBus, eventTransport, null, consumptionIdProvider, true),
                playbackMediaEventReportersFactory.create(null, null, adEventTransport, consumptionIdProvider, false),
                new PmetAcquisitionEventListener(contentManagementEventBus));
    }

    /**
     * Despite its name, this returns the AdEventTransport given at construction, the same one
     * wired into the ad reporter set.
     */
    @Nonnull
    @Override
    public AdEventTransport getAdEventBus() {
        return mAdEventTransport;
    }

    /**
     * Not supported by this resource set: calling it always throws UnsupportedOperationException,
     * so callers must not rely on ad plans here despite the non-null annotation.
     */
    @Nonnull
    @Override
    public AdPlanFactory getAdPlanFactory() {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws UnsupportedOperationException; no ad URI proxy is held by this class.
     */
    @Nonnull
    @Override
    public AdUriProxy getAdUriProxy() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the same adapter instance on every call, shared by all users of this resource set.
     */
    @Nonnull
    @Override
    public SmoothStreamingBitrateChangeAdapter getBitrateChangeAdapter() {
        return mBitrateChangeAdapter;
    }

    @Nonnull
    @Override
    public VideoCacheManager getCacheManager() {
        return mCacheManager;
    }

    @Nonnull
    @Override
    public SmoothStreamingContentEventAdapter getContentEventAdapter() {
        return mContentEventAdapter;
    }

    @Nonnull
    @Override
    public ContentManagementEventBus getContentManagementEventBus() {
        return mContentManagementEventBus;
    }

    @Nonnull
    @Override
    public ContentSessionFactory getContentSessionFactory() {
        return mContentSessionFactory;
    }

    @Nonnull
    @Override
    public AVODContentUrlPolicyManager getContentUrlPolicyManager() {
        return mContentUrlPolicyManager;
    }

    @Nonnull
    @Override
    public DiagnosticDataCollector getDataCollector() {
        return mDataCollector;
    }

    /**
     * Returns the stored UserDownloadManager, which on the public path is the process-wide
     * singleton.
     */
    @Nonnull
    @Override
    public UserDownloadManager getDownloadManager() {
        return mUserDownloadManager;
    }

    @Nonnull
    @Override
    public DownloadService getDownloadService() {
        return mDownloadService;
    }

    /**
     * Same DRM system the public constructor used to build the license acquirer returned by
     * getLicenseAcquirer.
     */
    @Nonnull
    @Override
    public BaseDrmSystem getDrmSystem() {
        return mDrmSystem;
    }

    @Nonnull
    @Override
    public SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    @Nonnull
    @Override
    public ExecutorService getExecutor() {
        return mExecutor;
    }

    /**
     * Returns the identity captured at construction, not a fresh lookup from MediaSystem.
     */
    @Nonnull
    @Override
    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    /**
     * On the public path this acquirer was created once for this resource set, so every caller
     * shares it.
     */
    @Nonnull
    @Override
    public DrmLicenseAcquirer getLicenseAcquirer() {
        return mLicenseAcquirer;
    }

    @Nonnull
    @Override
    public LifecycleProfiler getLifecycleProfiler() {
        return mLifecycleProfiler;
    }

    @Nonnull
    @Override
    public LiveWindowDuration getLiveWindowDuration() {
        return mLiveWindowDuration;
    }

    /**
     * Ad-side reporters; they were created with only the ad transport, so they have no content bus
     * or playback transport.
     */
    @Nonnull
    @Override
    public PlaybackMediaEventReporters getMediaEventReportersAd() {
        return mPlaybackMediaEventReportersAd;
    }

    /**
     * Main-content reporters wired to the content management bus and playback event transport;
     * both reporter sets share one consumption id provider.
     */
    @Nonnull
    @Override
    public PlaybackMediaEventReporters getMediaEventReportersMain() {
        return mPlaybackMediaEventReportersMain;
    }

    @Nonnull
    @Override
    public PlaybackConfig getPlaybackConfig() {
        return mPlaybackConfig;
    }

    @Nonnull
    @Override
    public PlaybackEventTransport getPlaybackEventTransport() {
        return mPlaybackEventTransport;
    }

    @Nonnull
    @Override
    public PlaybackHealthServiceController getPlaybackHealthServiceController() {
        return mPlaybackHealthServiceController;
    }

    /**
     * Same factory used to build the main and ad reporter sets, so reporters made from it later
     * match those two in type.
     */
    @Nonnull
    @Override
    public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
        return mPlaybackMediaEventReportersFactory;
    }

    @Nonnull
    @Override
    public PlaybackSessionFailureManager getPlaybackSessionFailureManager() {
        return mPlaybackSessionFailureManager;
    }

    @Nonnull
    @Override
    public PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
        return mPlaybackEvaluator;
    }

    /**
     * On the public path this listener is built once over the content management bus returned by
     * getContentManagementEventBus.
     */
    @Nonnull
    @Override
    public PmetAcquisitionEventListener getPmetAcquisitionEventListener() {
        return mPmetAcquisitionEventListener;
    }

    /**
     * Profiler shared with the session states, which call start and stop with a name around each
     * state entry.
     */
    @Nonnull
    @Override
    public MediaProfiler getProfiler() {
        return mProfiler;
    }

    @Nonnull
    @Override
    public RendererSchemeController getRendererSchemeController() {
        return mRendererSchemeController;
    }

    @Nonnull
    @Override
    public SubtitlesEngine getSubtitlesEngine() {
        return mSubtitlesEngine;
    }

    @Nonnull
    @Override
    public TimelineMonitor getTimelineMonitor() {
        return mTimelineMonitor;
    }

    /**
     * Returns the engine factory passed in; this class creates no engines itself.
     */
    @Nonnull
    @Override
    public VideoPlaybackEngineFactory getVideoPlaybackEngineFactory() {
        return mVideoPlaybackEngineFactory;
    }

    /**
     * Always throws UnsupportedOperationException; callers must avoid this getter when using this
     * resource set.
     */
    @Nonnull
    @Override
    public VideoPlayerLifecyleEventHandler getVideoPlayerLifecyleEventHandler() {
        throw new UnsupportedOperationException();
    }

}
