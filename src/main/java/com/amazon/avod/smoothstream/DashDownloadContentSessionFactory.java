/*
 * Creates background-download sessions for DASH content, stored through the injected single-file
 * content store. Construction matches the playback factory except that the base class gets a
 * background-download heuristics provider. newSingleFileContentSession builds a configuration
 * without content-type heuristics, then one event bus and one writer-scoped store that all
 * per-session parts share. It also builds a single PSSH acquirer and live-dependent manifest
 * capture, plus a BackgroundDownloadContentSession that is initialized before return. No device
 * capability check, content accessor, protocol factory or performance monitor is created here.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionFactoryBase;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.SmoothStreamingContentSessionEventTranslator;
import com.amazon.avod.content.backgrounddownload.BackgroundDownloadContentSession;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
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
import com.amazon.avod.dash.DashBackgroundDownloadHeuristicsProvider;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;
import com.amazon.avod.smoothstream.dash.DashManifestParser;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;

import java.io.File;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DashDownloadContentSessionFactory extends ContentSessionFactoryBase {

    /**
     * Wrapped afresh for each session and never passed to the base class.
     */
    private final SingleFileContentStore mSingleFileContentStore;

    @Inject
    public DashDownloadContentSessionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
                                             @Nonnull final MediaSystemSharedContext sharedContext,
                                             @Nonnull final DownloadService downloadService,
                                             @Nonnull final FileSystem fileSystem,
                                             @Nonnull final MediaProfiler mediaProfiler,
                                             @Nonnull final SmoothStreamingContentStore contentStore,
                                             @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                                             @Nonnull final RendererSchemeController rendererSchemeController,
                                             @Nonnull final FileBackedContentStore fileBackedContentStore,
                                             @Nonnull final SingleFileContentStore singleFileContentStore) {
        // Uses the same fragment and manifest parsers as the playback factory, but the heuristics
        // provider is the background-download variant.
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
                new DashBackgroundDownloadHeuristicsProvider(libraryLoader),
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
                                                      @Nonnull final LifecycleProfiler lifecycleProfiler,
                                                      @Nonnull final PlaybackEventReporter playbackEventReporter) {
        // No null check on the capability is made. In this method the detector is used only by the
        // stream selector.
        final DeviceCapabilityDetector capabilityDetector = getDeviceCapabilityDetector(rendererSchemeType, drmScheme);
        // null is passed where playback passes content-type heuristics. In this method the
        // configuration's only user is the quality clamper factory.
        final ContentSessionConfiguration contentSessionConfiguration =
                ContentSessionConfiguration.newBuilder().setFromConfig(mPlaybackConfig,
                                                                       mHeuristicsConfig,
                                                                       null,
                                                                       mLiveStreamingPlaybackConfig).build();
        DLog.logf("newContentSession called for:%s", videoSpecification);
        // Selection reads from the file-backed store, while this session writes through the
        // single-file store.
        final StreamSelector streamSelector =
                new StreamSelector(mFileBackedContentStore, mPlaybackConfig, capabilityDetector);

        // A contentManagementEventBus can be shared across the components of this session
        final ContentManagementEventBus commonEventBus = new ContentManagementEventBus();

        // The manifest acquirer, the PSSH acquirer and the session all share this wrapper
        // instance. The single-file store beneath it is shared by every session from this factory.
        final WriterScopedContentStore contentStore = new WriterScopedContentStore(
                new LegacyDownloadCompatibleContentStore(mSingleFileContentStore));

        // True only for live streams whose capturer config enables uploading every manifest. For
        // VOD it is false and unused, because the no-op capturer takes no flag.
        final boolean uploadAllManifestsEnabled = videoSpecification.isLiveStream() &&
                ManifestCapturerConfig.INSTANCE.uploadAllManifestsEnabledViaBetaOrWeblab(BetaConfig.getInstance());

        // Live streams get a capturer with a newly created uploader, and others get the no-op
        // capturer. The same instance goes to the manifest acquirer and the session.
        final ManifestCapturerInterface manifestCapturer = videoSpecification.isLiveStream() ?
                new ManifestCapturer(new ManifestUploaderFactory().createManifestUploader(), uploadAllManifestsEnabled) :
                new NoOpManifestCapturer();

        // The factory picks the acquirer implementation from the live flag, using the DASH
        // manifest parser and the shared bus and store.
        final ManifestAcquirerInterface manifestAcquirer = ManifestAcquirerFactory.INSTANCE.getManifestAcquirer(
                mDownloadService, commonEventBus, mMediaProfiler, contentStore, mManifestParser, manifestCapturer,
                videoSpecification.isLiveStream());

        // One acquirer serves the whole download, whereas the playback factory builds separate
        // audio and video acquirers.
        final PsshFragmentAcquirer psshFragmentAcquirer =
                new PsshFragmentAcquirer(mDownloadService, commonEventBus, mMediaProfiler, contentStore,
                        mMp4FragmentParser, drmScheme);

        // Clamping follows the configuration built without content-type heuristics.
        final QualityLevelClamperFactory clamperFactory = new QualityLevelClamperFactory(contentSessionConfiguration);

        // Takes MediaQualityConfig.INSTANCE directly, plus an event translator built on the same
        // common bus that every other per-session part uses.
        final BackgroundDownloadContentSession contentSession =
                new BackgroundDownloadContentSession(mNetworkHistoryManager,
                        commonEventBus, manifestAcquirer, psshFragmentAcquirer, streamSelector, contentStore,
                        clamperFactory, mLibraryLoader, mContentUrlSelectorFactory, new ContentUrlSwitchingPolicyFactory(),
                        mPlaybackConfig, lifecycleProfiler, mDownloadService, MediaQualityConfig.INSTANCE,
                        new SmoothStreamingContentSessionEventTranslator(commonEventBus), getAppUid(), playbackEventReporter);

        // Initialized before return with the URLs, proposed file location and DRM scheme, so the
        // caller receives a ready session.
        contentSession.initialize(videoSpecification, audioVideoUrls, proposedSingleFileContentStoreLocation, drmScheme);
        return contentSession;
    }
}
