/*
 * Builds streaming content sessions from a fixed set of collaborators that are stored once in
 * fields and shared by every session this factory creates. Each public entry point picks
 * heuristics and a session configuration, then hands off to the private newContentSession, which
 * wires per-session objects around those shared collaborators and initializes the session before
 * returning it. The per-session objects include a writer-scoped content store, manifest and PSSH
 * acquirers, a protocol factory, an accessor factory and a performance monitor. Executor creation,
 * the app uid lookup and the capability detector are protected hooks that subclasses or tests can
 * replace. Single-file sessions are rejected with an exception.
 */
package com.amazon.avod.content;

import android.content.pm.PackageManager;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackPerformanceConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.ContentAccessorFactory;
import com.amazon.avod.content.downloading.DefaultContentQualityConfiguration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.performance.NoOpPerformanceMonitor;
import com.amazon.avod.content.performance.PerformanceMonitor;
import com.amazon.avod.content.performance.SmoothStreamingPerformanceMonitor;
import com.amazon.avod.content.readytowatch.ReadyToWatchFactory;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.PlaybackSessionProtocolFactory;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SingleFragmentContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base implementation that allows us to inject mockable dependencies for unit testing...
 */
public abstract class ContentSessionFactoryBase implements ContentSessionFactory {
    /**
     * Starting capacity for the SurgingBufferPool that newContentSession creates for each
     * session's ContentAccessorFactory, so no buffer pool is shared across sessions.
     */
    protected static final int BUFFER_POOL_INITIAL_CAPACITY = 2;

    /**
     * All of these fields are assigned once in the constructor and read by every session built
     * here; anything that must be per session is created inside newContentSession instead.
     */
    protected final MediaSystemSharedContext mSharedContext;
    protected final DownloadService mDownloadService;
    protected final FileSystem mFileSystem;
    protected final MediaProfiler mMediaProfiler;
    /**
     * The base store that newContentSession wraps for each session, either directly or through a
     * SingleFragmentContentStore, before giving it to the acquirers, accessor factory and session.
     */
    protected final SmoothStreamingContentStore mContentStore;
    protected final PlaybackNativeLibrariesLoader mLibraryLoader;
    protected final RendererSchemeController mRendererSchemeController;
    protected final NetworkHistoryManager mNetworkHistoryManager;
    protected final Mp4FragmentParser mMp4FragmentParser;
    protected final ManifestParser mManifestParser;
    /**
     * Queried on every public newContentSession call with the video's content type and the URLs'
     * playback settings override, so heuristics can differ per session.
     */
    protected final HeuristicsProvider mHeuristicsProvider;
    protected final SmoothStreamingPlaybackConfig mPlaybackConfig;
    protected final SmoothStreamingPlaybackPerformanceConfig mSmoothStreamingPerfConfig;
    protected final SmoothStreamingDeviceCapabilityConfig mDeviceCapsConfig;
    protected final DefaultQualityConfiguration mDefaultQualityConfig;
    protected final ContentUrlSelectorFactory mContentUrlSelectorFactory;
    /**
     * Not injected: the constructor builds it from the default quality and playback configs, and
     * one instance is then passed to every session.
     */
    protected final ReadyToWatchFactory mRtwFactory;
    /**
     * Derived in the constructor from the shared context's device configuration rather than passed
     * in.
     */
    protected final SmoothStreamingHeuristicConfig mHeuristicsConfig;
    /**
     * Given to StreamSelector as is, unlike mContentStore, which each session wraps first.
     */
    protected final FileBackedContentStore mFileBackedContentStore;
    protected final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;

    /**
     * Takes every config object explicitly so tests can supply their own; the public constructor
     * delegates here with the default instances.
     */
    @VisibleForTesting
    ContentSessionFactoryBase(
            @Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
            @Nonnull final DownloadService downloadService,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
            @Nonnull final SmoothStreamingPlaybackPerformanceConfig smoothStreamingPerfConfig,
            @Nonnull final SmoothStreamingDeviceCapabilityConfig deviceCapsConfig,
            @Nonnull final DefaultContentQualityConfiguration defaultQualityConfig,
            @Nonnull final ContentUrlSelectorFactory contentUrlSelectorFactory,
            @Nonnull final Mp4FragmentParser mp4FragmentParser,
            @Nonnull final ManifestParser manifestParser,
            @Nonnull final HeuristicsProvider heuristicsProvider,
            @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            @Nonnull final FileBackedContentStore fileBackedContentStore
    ) {
        mSharedContext = mediaSystemSharedContext;
        mDownloadService = downloadService;
        mFileSystem = fileSystem;
        mMediaProfiler = mediaProfiler;
        mContentStore = contentStore;
        mLibraryLoader = libraryLoader;
        mRendererSchemeController = rendererSchemeController;
        mNetworkHistoryManager = networkHistoryManager;
        mMp4FragmentParser = mp4FragmentParser;
        mManifestParser = manifestParser;
        mHeuristicsProvider = heuristicsProvider;
        mPlaybackConfig = playbackConfig;
        mSmoothStreamingPerfConfig = smoothStreamingPerfConfig;
        mDeviceCapsConfig = deviceCapsConfig;
        mDefaultQualityConfig = defaultQualityConfig;
        mContentUrlSelectorFactory = contentUrlSelectorFactory;
        // Reads mDefaultQualityConfig and mPlaybackConfig, so those two assignments must come
        // before this line or it would receive nulls.
        mRtwFactory = new ReadyToWatchFactory(mDefaultQualityConfig, mPlaybackConfig);
        // Needs mSharedContext to already be assigned, because its device configuration selects
        // the heuristic config instance.
        mHeuristicsConfig = SmoothStreamingHeuristicConfig.getInstance(mSharedContext.getDeviceConfiguration());
        mFileBackedContentStore = fileBackedContentStore;
        mLiveStreamingPlaybackConfig = liveStreamingPlaybackConfig;
    }


    /**
     * Fills the config parameters with their INSTANCE or getInstance() values, and creates a new
     * DefaultContentQualityConfiguration and ContentUrlSelectorFactory, so each factory built this
     * way owns its own copies of those two.
     */
    public ContentSessionFactoryBase(
            @Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final MediaSystemSharedContext mediaSystemSharedContext,
            @Nonnull final DownloadService downloadService,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final MediaProfiler mediaProfiler,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
            @Nonnull final RendererSchemeController rendererSchemeController,
            @Nonnull final Mp4FragmentParser mp4FragmentParser,
            @Nonnull final ManifestParser manifestParser,
            @Nonnull final HeuristicsProvider heuristicsProvider,
            @Nonnull final FileBackedContentStore fileBackedContentStore
    ) {
        this(networkHistoryManager, mediaSystemSharedContext, downloadService, fileSystem, mediaProfiler, contentStore,
                libraryLoader, rendererSchemeController, SmoothStreamingPlaybackConfig.INSTANCE, SmoothStreamingPlaybackPerformanceConfig.INSTANCE,
                SmoothStreamingDeviceCapabilityConfig.INSTANCE, new DefaultContentQualityConfiguration(), new ContentUrlSelectorFactory(),
                mp4FragmentParser, manifestParser, heuristicsProvider, LiveStreamingPlaybackConfig.getInstance(),
                fileBackedContentStore);
    }


    /**
     * Common builder behind the public overloads: callers decide the configuration and heuristics,
     * and this method only assembles and initializes the session. heuristics and fileId may be
     * null; the first public overload always passes a null fileId.
     */
    private ContentSession newContentSession(@Nonnull final VideoSpecification video,
                                             @Nonnull final File cachePath,
                                             @Nonnull final ContentSessionType sessionType,
                                             @Nonnull final AudioVideoUrls audioVideoUrls,
                                             @Nonnull final ContentSessionConfiguration config,
                                             @Nonnull final DrmScheme drmSystem,
                                             @Nonnull final RendererSchemeType rendererSchemeType,
                                             @Nonnull final LifecycleProfiler lifecycleProfiler,
                                             @Nullable final Heuristics heuristics,
                                             @Nullable final LiveWindowDuration maxLiveWindowDuration,
                                             @Nullable final String fileId,
                                             @Nonnull final ContentManagementEventBus eventBus,
                                             @Nonnull final PlaybackEventReporter playbackEventReporter) {
        DLog.logf("newContentSession called for:%s", video);

        // If configured to retain only one fragment cached for using the same file system entry,
        // single fragment store needs to be used instead.
        final WriterScopedContentStore contentStore;
        // Both branches wrap the result in a WriterScopedContentStore, and that one wrapper is
        // shared by the manifest acquirer, both PSSH acquirers, the accessor factory and the
        // session itself. The single-fragment layer is added only when the video is live and the
        // config flag is set, so non-live sessions always use the base store directly.
        if (video.isLiveStream() &&
                mPlaybackConfig.deleteBaselineAfterDownloadingUpgradeInLiveStreaming()) {
            contentStore = new WriterScopedContentStore(new SingleFragmentContentStore(mContentStore));
        } else {
            contentStore = new WriterScopedContentStore(mContentStore);
        }

        // The renderer scheme is chosen from the requested renderer type and DRM scheme, and its
        // detector is used both for the capability check below and by the StreamSelector.
        final DeviceCapabilityDetector deviceCapDetector = getDeviceCapabilityDetector(rendererSchemeType, drmSystem);

        // A null capability makes checkNotNull throw a NullPointerException with this message, so
        // the session is never built; the message ties a null to a native-library load timeout.
        final DeviceCapability deviceCapability = Preconditions.checkNotNull(deviceCapDetector.getDeviceCapability(),
                "Loading native libraries timed out. Device capabilities object is null.");

        // Uses the file-backed store rather than the per-session wrapped store created above.
        final StreamSelector streamSelector = new StreamSelector(mFileBackedContentStore, mPlaybackConfig, deviceCapDetector);

        // Thanks to the && short-circuit, the beta/weblab check runs only for live videos; for any
        // other video this flag is false.
        final boolean uploadAllManifestsEnabled = video.isLiveStream() && ManifestCapturerConfig.INSTANCE.uploadAllManifestsEnabledViaBetaOrWeblab(BetaConfig.getInstance());
        // Live videos get a real capturer backed by a new uploader, and all others get the no-op
        // one. The same instance goes to the manifest acquirer and to the session, so both report
        // to one capturer.
        final ManifestCapturerInterface manifestCapturer = video.isLiveStream() ? new ManifestCapturer(new ManifestUploaderFactory().createManifestUploader(), uploadAllManifestsEnabled) : new NoOpManifestCapturer();
        // The live flag is passed on so the factory can return a live-specific acquirer; all
        // acquirers write into the per-session store.
        final ManifestAcquirerInterface manifestAcquirer =
                ManifestAcquirerFactory.INSTANCE.getManifestAcquirer(mDownloadService, eventBus,
                        mMediaProfiler, contentStore,
                        mManifestParser, manifestCapturer,
                        video.isLiveStream());
        // Built from exactly the same arguments as the audio acquirer below, but as a separate
        // instance so the video and audio tracks each keep their own acquirer state.
        final PsshFragmentAcquirer videoPsshAcquirer =
                new PsshFragmentAcquirer(mDownloadService, eventBus, mMediaProfiler, contentStore,
                                         mMp4FragmentParser, drmSystem);
        final PsshFragmentAcquirer audioPsshAcquirer =
                new PsshFragmentAcquirer(mDownloadService, eventBus, mMediaProfiler, contentStore,
                        mMp4FragmentParser, drmSystem);
        // Carries the DRM scheme and both the on-demand and live playback configs, so the protocol
        // handling depends on the session's DRM choice.
        final PlaybackSessionProtocolFactory protocolFactory =
                new PlaybackSessionProtocolFactory(mMp4FragmentParser, mPlaybackConfig, mLiveStreamingPlaybackConfig, mDefaultQualityConfig, eventBus, drmSystem);
        // Combines shared parts (executor service from the shared context, file system, network
        // history) with per-session ones (event bus, wrapped store, capability, config), plus a
        // buffer pool that starts with capacity BUFFER_POOL_INITIAL_CAPACITY, which is 2.
        final ContentAccessorFactory contentAccessorFactory =
                new ContentAccessorFactory(eventBus, mDefaultQualityConfig,
                                           mDownloadService, mSharedContext.getExecutorService(),
                                           mFileSystem, mMp4FragmentParser, contentStore, mNetworkHistoryManager, deviceCapability, config, mHeuristicsConfig,
                                           new SurgingBufferPool(BUFFER_POOL_INITIAL_CAPACITY));
        // Built from the same configuration the accessor factory received, so quality clamping
        // follows that configuration.
        final QualityLevelClamperFactory qualityLevelClamperFactory = new QualityLevelClamperFactory(config);

        // The playback config decides from the live flag whether the legacy monitor is used; when
        // it is not, a no-op monitor keeps the session's monitor argument non-null.
        final PerformanceMonitor performanceMonitor = mPlaybackConfig.shouldUseLegacyPerformanceMonitor(video.isLiveStream()) ?
                new SmoothStreamingPerformanceMonitor(mSmoothStreamingPerfConfig, mDeviceCapsConfig, deviceCapability) :
                new NoOpPerformanceMonitor();

        //noinspection deprecation
        final SmoothStreamingContentSession session = new SmoothStreamingContentSession(mNetworkHistoryManager,
                eventBus,
                contentAccessorFactory,
                manifestAcquirer,
                videoPsshAcquirer,
                audioPsshAcquirer,
                protocolFactory,
                mRtwFactory,
                streamSelector,
                mMediaProfiler,
                contentStore,
                qualityLevelClamperFactory,
                mLibraryLoader,
                mContentUrlSelectorFactory,
                new ContentUrlSwitchingPolicyFactory(),
                performanceMonitor,
                heuristics,
                mPlaybackConfig,
                mLiveStreamingPlaybackConfig,
                lifecycleProfiler,
                maxLiveWindowDuration,
                createManifestAcquirerExecutor(),
                playbackEventReporter,
                manifestCapturer,
                getAppUid(),
                createLiveCacheExecutor());

        // The session must be initialized before it is returned; fileId and the DRM scheme are
        // given here rather than to the constructor, and fileId is null when the first public
        // overload was used.
        session.initialize(video, sessionType, audioVideoUrls, cachePath, drmSystem, fileId);

        // Returned as the ContentSession interface.
        return session;
    }

    /**
     * A new single-thread scheduled executor is built on each call, so every session gets its own
     * live cache ticker. The method is protected so subclasses or tests can supply a different
     * executor.
     */
    @Nonnull
    protected ScheduledExecutorService createLiveCacheExecutor() {
        // Traces at VERBOSE level, while the manifest executor below uses DEBUG.
        return ScheduledExecutorBuilder.newBuilder("LiveCacheTicker")
                                        .withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE)
                                        .withFixedThreadPoolSize(1)
                                        .build();
    }

    /**
     * A new executor is built per session, and its thread count comes from the playback config's
     * manifest refresh thread setting.
     */
    @Nonnull
    protected ScheduledExecutorService createManifestAcquirerExecutor() {
        return ScheduledExecutorBuilder.newBuilderFor("ManifestAcquirer")
                .withFixedThreadPoolSize(mPlaybackConfig.getManifestRefreshThreads())
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();
    }

    /**
     * Looks up the uid of the application's own package through the PackageManager, passing 0 so
     * no extra info flags are requested.
     */
    protected int getAppUid() {
        final String packageName = mSharedContext.getAppContext().getPackageName();
        // -1 stays in place when the package lookup fails, so callers receive -1 rather than an
        // exception.
        int appUid = -1;
        try {
            appUid = mSharedContext.getAppContext().getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (final PackageManager.NameNotFoundException e) {
            // Unknown package: keep -1 as the uid.
        }
        return appUid;
    }

    /**
     * Both arguments may be null and are passed to the renderer scheme controller unchanged; the
     * capability detector of the chosen scheme is returned.
     */
    @Nonnull
    protected DeviceCapabilityDetector getDeviceCapabilityDetector(
            @Nullable final RendererSchemeType rendererSchemeType,
            @Nullable final DrmScheme drmSystem) {
        return mRendererSchemeController.getRendererScheme(rendererSchemeType, drmSystem).getCapabilityDetector();
    }

    /**
     * The caller provides the configuration, so heuristics are looked up only to be handed to the
     * session and are not used to build a config. fileId is always null on this path.
     */
    @Override
    public ContentSession newContentSession(@Nonnull final VideoSpecification video,
                                            @Nonnull final File cachePath,
                                            @Nonnull final ContentSessionType sessionType,
                                            @Nonnull final AudioVideoUrls audioVideoUrls,
                                            @Nonnull final ContentSessionConfiguration config,
                                            @Nonnull final DrmScheme drmSystem,
                                            @Nonnull final RendererSchemeType rendererSchemeType,
                                            @Nonnull final LifecycleProfiler lifecycleProfiler,
                                            @Nullable final LiveWindowDuration maxLiveWindowDuration,
                                            @Nonnull final ContentManagementEventBus eventBus,
                                            @Nonnull final PlaybackEventReporter playbackEventReporter) {
        return newContentSession(
                video, cachePath, sessionType, audioVideoUrls, config, drmSystem, rendererSchemeType,
                lifecycleProfiler, mHeuristicsProvider.get(video.getContentType(), audioVideoUrls.getPlaybackSettingsOverride()), maxLiveWindowDuration,
                null, eventBus, playbackEventReporter);
    }

    @Override
    public ContentSession newContentSession(@Nonnull final VideoSpecification video,
                                            @Nonnull final File cachePath,
                                            @Nonnull final ContentSessionType sessionType,
                                            @Nonnull final AudioVideoUrls audioVideoUrls,
                                            @Nonnull final DrmScheme drmSystem,
                                            @Nonnull final RendererSchemeType rendererSchemeType,
                                            @Nonnull final LifecycleProfiler lifecycleProfiler,
                                            @Nullable final LiveWindowDuration maxLiveWindowDuration,
                                            @Nullable final String fileId,
                                            @Nonnull final ContentManagementEventBus eventBus,
                                            @Nonnull final PlaybackEventReporter playbackEventReporter) {
        // Looked up once and used twice, to build the configuration and as the session's
        // heuristics argument, so both see the same instance.
        final Heuristics heuristics =
                mHeuristicsProvider.get(video.getContentType(), audioVideoUrls.getPlaybackSettingsOverride());
        // The configuration is derived here from the playback config, heuristic config, the
        // heuristics above and the live config, instead of being supplied by the caller as in the
        // other overload.
        return newContentSession(
                video, cachePath, sessionType, audioVideoUrls,
                ContentSessionConfiguration.newBuilder()
                        .setFromConfig(mPlaybackConfig, mHeuristicsConfig, heuristics, mLiveStreamingPlaybackConfig)
                        .build(),
                drmSystem, rendererSchemeType, lifecycleProfiler, heuristics, maxLiveWindowDuration, fileId,
                eventBus, playbackEventReporter);
    }

    /**
     * Every argument is ignored.
     */
    @Override
    public ContentSession newSingleFileContentSession(@Nonnull final VideoSpecification video,
                                                      @Nonnull final File cachePath,
                                                      @Nonnull final ContentSessionType sessionType,
                                                      @Nonnull final AudioVideoUrls audioVideoUrls,
                                                      @Nonnull final DrmScheme drmSystem,
                                                      @Nonnull final RendererSchemeType rendererSchemeType,
                                                      final LifecycleProfiler lifecycleProfiler,
                                                      @Nonnull final PlaybackEventReporter playbackEventReporter) {
        // Always thrown, because this base class supports no single-file content sessions.
        throw new UnsupportedOperationException();
    }
}
