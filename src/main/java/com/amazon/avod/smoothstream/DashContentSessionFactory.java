/*
 * Creates DASH playback sessions whose content is stored through the injected single-file content
 * store. The constructor hands the base factory a CVBR fragment parser, a DASH manifest parser and
 * a DASH heuristics provider. Each call to newSingleFileContentSession checks device capability
 * first. It then builds one event bus and one writer-scoped content store, and every per-session
 * component shares both. It picks live or VOD variants of manifest capture and performance
 * monitoring, then constructs a SmoothStreamingContentSession and initializes it before returning
 * it.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionFactoryBase;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.SmoothStreamingContentSession;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.ContentAccessorFactory;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.performance.NoOpPerformanceMonitor;
import com.amazon.avod.content.performance.PerformanceMonitor;
import com.amazon.avod.content.performance.SmoothStreamingPerformanceMonitor;
import com.amazon.avod.content.smoothstream.PlaybackSessionProtocolFactory;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerConfig;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestUploaderFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.NoOpManifestCapturer;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.LegacyDownloadCompatibleContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.dash.DashHeuristicsProvider;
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
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;
import com.amazon.avod.smoothstream.dash.DashManifestParser;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DashContentSessionFactory extends ContentSessionFactoryBase {

    /**
     * Only this class uses this store. It is wrapped afresh for each session and, unlike
     * contentStore and fileBackedContentStore, it is not passed to the base class.
     */
    private final SingleFileContentStore mSingleFileContentStore;

    @Inject
    public DashContentSessionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
                                     @Nonnull final MediaSystemSharedContext sharedContext,
                                     @Nonnull final DownloadService downloadService,
                                     @Nonnull final FileSystem fileSystem,
                                     @Nonnull final MediaProfiler mediaProfiler,
                                     @Nonnull final SmoothStreamingContentStore contentStore,
                                     @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                                     @Nonnull final RendererSchemeController rendererSchemeController,
                                     @Nonnull final FileBackedContentStore fileBackedContentStore,
                                     @Nonnull final SingleFileContentStore singleFileContentStore) {
        // The fragment parser, manifest parser and heuristics provider are created once per
        // factory, all from the same native library loader. They are handed to the base class
        // rather than kept here.
        super(networkHistoryManager,
                sharedContext,
                downloadService,
                fileSystem,
                mediaProfiler,
                contentStore,
                libraryLoader,
                rendererSchemeController,
                new CVBRSupportedFragmentParser(libraryLoader, SmoothStreamingPlaybackConfig.INSTANCE),
                new DashManifestParser(libraryLoader),
                new DashHeuristicsProvider(libraryLoader),
                fileBackedContentStore);
        mSingleFileContentStore = singleFileContentStore;
    }

    @Override
    public ContentSession newSingleFileContentSession(@Nonnull final VideoSpecification videoSpecification,
                                                      @Nonnull final File proposedSingleFileContentStoreLocation,
                                                      @Nonnull final ContentSessionType contentSessionType,
                                                      @Nonnull final AudioVideoUrls audioVideoUrls,
                                                      @Nonnull final DrmScheme drmScheme,
                                                      @Nonnull final RendererSchemeType rendererSchemeType,
                                                      final LifecycleProfiler lifecycleProfiler,
                                                      @Nonnull final PlaybackEventReporter playbackEventReporter) {
        // The base class chooses the detector from the renderer scheme and DRM scheme. The stream
        // selector below uses the same detector.
        final DeviceCapabilityDetector capabilityDetector = getDeviceCapabilityDetector(rendererSchemeType, drmScheme);
        // Fails fast with a NullPointerException carrying this message when no capability is
        // available, before any storage or download object is created. The non-null capability
        // later goes to the content accessor factory and, when the legacy monitor is chosen, to
        // the performance monitor.
        final DeviceCapability deviceCapability = Preconditions.checkNotNull(capabilityDetector.getDeviceCapability(),
                "Loading native libraries timed out. Device capabilities object is null.");
        // Logged only after the capability check passes, so a failed check leaves no log line
        // here.
        DLog.logf("newContentSession called for:%s", videoSpecification);
        // Stream selection reads from the file-backed store, not from the single-file store that
        // this session writes through.
        final StreamSelector streamSelector =
                new StreamSelector(mFileBackedContentStore, mPlaybackConfig, capabilityDetector);

        // Heuristics are looked up by content type with an empty map, so no per-call overrides
        // apply. The result feeds both the configuration below and the session itself.
        final Heuristics configHeuristics =
                mHeuristicsProvider.get(videoSpecification.getContentType(), Collections.<String, String>emptyMap());
        // One configuration is built and shared by the content accessor factory and the quality
        // clamper factory, so both work from the same heuristics and config values.
        final ContentSessionConfiguration contentSessionConfiguration =
                ContentSessionConfiguration.newBuilder().setFromConfig(mPlaybackConfig,
                                                                       mHeuristicsConfig,
                                                                       configHeuristics,
                                                                       mLiveStreamingPlaybackConfig).build();

        // A contentManagementEventBus can be shared across downloads (across audio and video)
        final ContentManagementEventBus commonEventBus = new ContentManagementEventBus();

        // The manifest acquirer, both PSSH acquirers, the content accessor factory and the session
        // all receive this same wrapper instance. The single-file store underneath is shared by
        // every session from this factory, while both wrappers are new on each call.
        final WriterScopedContentStore contentStore = new WriterScopedContentStore(
                new LegacyDownloadCompatibleContentStore(mSingleFileContentStore));

        // True only when the stream is live and the capturer config enables uploading every
        // manifest. For VOD the flag is false and has no effect, because VOD gets the no-op
        // capturer.
        final boolean uploadAllManifestsEnabled = videoSpecification.isLiveStream() &&
                ManifestCapturerConfig.INSTANCE.uploadAllManifestsEnabledViaBetaOrWeblab(BetaConfig.getInstance());

        final ManifestCapturerInterface manifestCapturer;
        // Live streams get a capturer backed by a newly created uploader; everything else gets the
        // no-op capturer. The same capturer instance goes to both the manifest acquirer and the
        // session.
        if (videoSpecification.isLiveStream()) {
            manifestCapturer = new ManifestCapturer(new ManifestUploaderFactory().createManifestUploader(), uploadAllManifestsEnabled);
        } else {
            manifestCapturer = new NoOpManifestCapturer();
        }

        // The factory picks the acquirer implementation from the live flag. It receives the
        // download service, the common bus, the shared store, the DASH manifest parser and the
        // capturer.
        final ManifestAcquirerInterface manifestAcquirer = ManifestAcquirerFactory.INSTANCE.getManifestAcquirer(
                mDownloadService, commonEventBus, mMediaProfiler, contentStore, mManifestParser, manifestCapturer,
                videoSpecification.isLiveStream());

        // Audio and video each get their own acquirer, built with identical arguments. The two
        // tracks therefore share the bus, store and parser, but not acquirer state.
        final PsshFragmentAcquirer audioPsshFragmentAcquirer =
                new PsshFragmentAcquirer(mDownloadService, commonEventBus, mMediaProfiler, contentStore,
                        mMp4FragmentParser, drmScheme);

        final PsshFragmentAcquirer videoPsshFragmentAcquirer =
                new PsshFragmentAcquirer(mDownloadService, commonEventBus, mMediaProfiler, contentStore,
                        mMp4FragmentParser, drmScheme);

        // Built on the same common bus and DRM scheme as the acquirers, so protocol handling
        // reports through the session's single bus.
        final PlaybackSessionProtocolFactory playSessionConfigFactory =
                new PlaybackSessionProtocolFactory(mMp4FragmentParser, mPlaybackConfig, mLiveStreamingPlaybackConfig,
                        mDefaultQualityConfig, commonEventBus, drmScheme);

        // Used only to size the buffer pool handed to the content accessor factory.
        final int maxConcurrentConnections = 2;
        final ContentAccessorFactory contentAccessorFactory =
                new ContentAccessorFactory(commonEventBus,
                                           mDefaultQualityConfig,
                                           mDownloadService,
                                           mSharedContext.getExecutorService(),
                                           mFileSystem,
                                           mMp4FragmentParser,
                                           contentStore,
                                           mNetworkHistoryManager,
                                           deviceCapability,
                                           contentSessionConfiguration,
                                           mHeuristicsConfig,
                                           new SurgingBufferPool(maxConcurrentConnections));

        final QualityLevelClamperFactory clamperFactory = new QualityLevelClamperFactory(contentSessionConfiguration);

        final PerformanceMonitor performanceMonitor;
        // The playback config decides, from the live flag, whether the legacy monitor runs.
        // Otherwise a no-op monitor is used, so the session always receives a non-null monitor.
        if (mPlaybackConfig.shouldUseLegacyPerformanceMonitor(videoSpecification.isLiveStream())) {
            performanceMonitor = new SmoothStreamingPerformanceMonitor(mSmoothStreamingPerfConfig, mDeviceCapsConfig, deviceCapability);
        } else {
            performanceMonitor = new NoOpPerformanceMonitor();
        }

        // Combines every per-session object built above with inherited shared ones. The manifest
        // acquirer executor and the live cache executor come from base-class methods called once
        // per session.
        final SmoothStreamingContentSession contentSession =
                new SmoothStreamingContentSession(mNetworkHistoryManager,
                                                  commonEventBus,
                                                  contentAccessorFactory,
                                                  manifestAcquirer,
                                                  audioPsshFragmentAcquirer,
                                                  videoPsshFragmentAcquirer,
                                                  playSessionConfigFactory,
                                                  mRtwFactory,
                                                  streamSelector,
                                                  mMediaProfiler,
                                                  contentStore,
                                                  clamperFactory,
                                                  mLibraryLoader,
                                                  mContentUrlSelectorFactory,
                                                  new ContentUrlSwitchingPolicyFactory(),
                                                  performanceMonitor,
                                                  configHeuristics,
                                                  mPlaybackConfig,
                                                  mLiveStreamingPlaybackConfig,
                                                  lifecycleProfiler,
                                                  null,
                                                  createManifestAcquirerExecutor(),
                                                  playbackEventReporter,
                                                  manifestCapturer,
                                                  getAppUid(),
                                                  createLiveCacheExecutor());

        // Initialization happens before the session is returned, with the proposed single-file
        // location as its storage location, so callers get a ready session.
        contentSession.initialize(videoSpecification,
                                  ContentSessionType.PROGRESSIVE_PLAYBACK,
                                  audioVideoUrls,
                                  proposedSingleFileContentStoreLocation,
                                  drmScheme, null);
        return contentSession;
    }
}
