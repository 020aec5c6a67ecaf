/*
 * Downloads one title to local storage in the background, as a ContentSession whose playback-only
 * operations throw UnsupportedOperationException. initialize() stores the spec, URLs, storage path
 * and DRM scheme. begin() uses them to build a URL selector, fetch the manifest, choose streams,
 * build the session context and a download task covering every chunk of one video quality and each
 * selected audio stream. It then checks disk space, starts the task and publishes the protection
 * header. end() tears this state down at most once. begin() and end() share one lock, and the
 * getters that read context, manifest or downloader require a prior begin().
 */
package com.amazon.avod.content.backgrounddownload;

import static com.amazon.avod.content.ContentException.ContentError.DISK_FULL;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.PlayerBindState;
import com.amazon.avod.content.SmoothStreamingContentSessionEventTranslator;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.audioselection.AudioStreamAndQualityPair;
import com.amazon.avod.content.event.ContentEventSessionEnding;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentMetadataAcquiredEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.StartAudioBitrateSelectionMode;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeaderWithValidation;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.VideoQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.VideoResolutionFilter;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.content.urlvending.QoeEvaluator;
import com.amazon.avod.content.urlvending.QoeEvaluatorFactory;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
 * A ContentSession implementation that uses {@link DownloadService} to perform
 * background content downloads.
 */
public class BackgroundDownloadContentSession implements ContentSession {
    /**
     * Set by initialize(); begin() and initializeModels() read it for stream selection, the
     * manifest request and the bitrate cap.
     */
    private VideoSpecification mVideoSpecification;
    /**
     * Built from the spec inside begin(); stays null if begin() fails before that step, which is
     * why end() checks it before ending the content store.
     */
    private PlayableContent mPlayableContent;
    /**
     * Built in initializeModels() once streams are selected; getters that need it guard with
     * checkState and throw IllegalStateException while it is null.
     */
    private ContentSessionContext mContext;
    /**
     * Acquired in begin() before initializeModels() runs, and released in end();
     * getCurrentAudioFormat and getAudioFormatSet use it as their "begin was called" check.
     */
    private Manifest mManifest;
    /**
     * Set by initialize(); begin() fails with a NullPointerException if it is still null, so
     * initialize() must come first.
     */
    private AudioVideoUrls mAudioVideoUrls;

    /**
     * Result of the stream selector: one video stream plus the chosen audio stream and quality
     * pairs that become download URIs.
     */
    private StreamSelections mSelectedStreams;
    /**
     * Download task built in initializeModels(); the size getters and the downloaded-time estimate
     * read their byte counts from it.
     */
    private DownloadTask mContentDownloader;
    /**
     * Created right after the download task and wrapping it; null until then.
     */
    private ReadyToWatch mReadyToWatch;
    private File mStoragePath;
    /**
     * Held by begin() and end() so a teardown cannot interleave with a start in progress.
     */
    private final Object mStartStopMutex = new Object();
    /**
     * Created unstarted on the Android ticker and handed to the session context.
     */
    private final Stopwatch mManifestAcquiryStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker());
    /**
     * Null until begin() creates it, so getConsumptionId returns null before begin(); its
     * switching policy changes from manifest to fragment during begin().
     */
    private ContentUrlSelector mContentUrlSelector = null;
    /**
     * Set once by end() and only read under mStartStopMutex; once true, begin() does nothing.
     */
    private boolean mIsCancelled = false;
    /**
     * Volatile because isActive() reads it without taking mStartStopMutex; true only after begin()
     * finished every step.
     */
    private volatile boolean mIsActive = false;
    private DrmScheme mDrmScheme = null;

    private final NetworkHistoryManager mNetworkHistoryManager;
    private final ContentManagementEventBus mContentEventDispatcher;
    private final ManifestAcquirerInterface mManifestAcquirer;
    private final PsshFragmentAcquirer mPsshFragmentAcquirer;
    private final StreamSelector mStreamSelector;
    private final WriterScopedContentStore mScopedContentStore;
    private final QualityLevelClamperFactory mClamperFactory;
    private final PlaybackNativeLibrariesLoader mLibraryLoader;
    private final DownloadService mDownloadService;
    private final MediaQualityConfig mMediaQualityConfig;
    private final SmoothStreamingContentSessionEventTranslator mEventTranslator;
    private final ContentUrlSelectorFactory mContentUrlSelectorFactory;
    private final ContentUrlSwitchingPolicyFactory mContentUrlSwitchingPolicyFactory;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final LifecycleProfiler mLifecycleProfiler;
    /**
     * Only used to create the per-app BandwidthStats handed to the session context.
     */
    private final int mAppUid;
    private final PlaybackEventReporter mPlaybackEventReporter;
    /**
     * Built in the constructor on the same event bus that the session posts to, then passed into
     * the session context.
     */
    private final QoeEvaluator mQoeEvaluator;

    public BackgroundDownloadContentSession(
            @Nonnull final NetworkHistoryManager networkHistoryManager,
            @Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final ManifestAcquirerInterface manifestAcquirer,
            @Nonnull final PsshFragmentAcquirer psshFragmentAcquirer,
            @Nonnull final StreamSelector streamSelector,
            @Nonnull final WriterScopedContentStore contentStore,
            @Nonnull final QualityLevelClamperFactory clamperFactory,
            @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
            @Nonnull final ContentUrlSelectorFactory contentUrlSelectorFactory,
            @Nonnull final ContentUrlSwitchingPolicyFactory contentUrlSwitchingPolicyFactory,
            @Nonnull final SmoothStreamingPlaybackConfig config,
            @Nonnull final LifecycleProfiler lifecycleProfiler,
            final DownloadService downloadService,
            @Nonnull final MediaQualityConfig mediaQualityConfig,
            @Nonnull final SmoothStreamingContentSessionEventTranslator eventTranslator,
            final int appUid,
            @Nonnull final PlaybackEventReporter playbackEventReporter) {
        mNetworkHistoryManager = checkNotNull(networkHistoryManager, "networkHistoryManager");
        mContentEventDispatcher = checkNotNull(eventBus, "eventBus");
        mManifestAcquirer = checkNotNull(manifestAcquirer, "manifestAcquirer");
        mPsshFragmentAcquirer = checkNotNull(psshFragmentAcquirer, "psshFragmentAcquirer");
        mStreamSelector = checkNotNull(streamSelector, "streamSelector");
        mScopedContentStore = checkNotNull(contentStore, "contentStore");
        mClamperFactory = checkNotNull(clamperFactory, "clamperFactory");
        mLibraryLoader = checkNotNull(libraryLoader, "libraryLoader");
        mDownloadService = checkNotNull(downloadService, "downloadService");
        mMediaQualityConfig = checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mEventTranslator = checkNotNull(eventTranslator, "smoothStreamingContentSessionEventTranslator");
        mContentUrlSelectorFactory = checkNotNull(contentUrlSelectorFactory, "contentUrlSelectorFactory");
        mContentUrlSwitchingPolicyFactory = checkNotNull(contentUrlSwitchingPolicyFactory, "contentUrlSwitchingPolicyFactory");
        mConfig = checkNotNull(config, "config");
        mLifecycleProfiler = checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        mAppUid = appUid;
        mPlaybackEventReporter = checkNotNull(playbackEventReporter, "playbackEventReporter");
        mQoeEvaluator = QoeEvaluatorFactory.INSTANCE.newQoeEvaluator(mContentEventDispatcher,
                QoeConfig.INSTANCE);
    }

    @Override
    public void setListener(final ContentSessionEventListener listener) {
        // Forwards to the event translator, which turns content events into callbacks on the
        // listener.
        mEventTranslator.setListener(listener);
    }

    /**
     * Only stores its four arguments and starts no work; must be called before begin(). Any null
     * argument throws a NullPointerException naming it.
     */
    public void initialize(@Nonnull final VideoSpecification spec,
            @Nonnull final AudioVideoUrls urls,
            @Nonnull final File file,
            @Nonnull final DrmScheme scheme) {
        mVideoSpecification = checkNotNull(spec, "videoSpec");
        mStoragePath = checkNotNull(file, "storagePath");
        mAudioVideoUrls = checkNotNull(urls, "audioVideoUrls");
        mDrmScheme = checkNotNull(scheme, "drmScheme");
    }

    /**
     * Runs inside begin() after the manifest is acquired. It selects streams, builds the context,
     * turns the selection into download URIs and creates the download task. It fails with
     * DISK_FULL when the remaining bytes plus the configured reserve do not fit in free space.
     */
    private void initializeModels() throws ContentException {
        final MediaQuality mediaQuality = mVideoSpecification.getMediaQuality();
        // Always true here, so selection runs in its multi-language mode with the spec's audio
        // format, language and track ids.
        final boolean hasMultiLanguageTracks = true;
        mSelectedStreams = mStreamSelector.selectStreams(hasMultiLanguageTracks,
                                                         mManifest,
                                                         ContentSessionType.DOWNLOAD,
                                                         mVideoSpecification.getAudioFormat(),
                                                         mVideoSpecification.getAudioLanguage(),
                                                         mVideoSpecification.getAudioTrackIds(),
                                                         mVideoSpecification.getPrimaryAudioTrackId(),
                                                         mNetworkHistoryManager,
                                                         null,
                                                         StartAudioBitrateSelectionMode.AUDIO_FORMAT_BASED,
                                                         mStoragePath,
                                                         mAudioVideoUrls.getEncodeId(),
                                                         mPlayableContent,
                                                         mediaQuality);

        final StreamIndex videoStream = mSelectedStreams.getVideoStream();

        // The clamper is built from the manifest and shared by the resolution filter and the
        // context.
        final QualityLevelClamper clamper = mClamperFactory.newServerConfigurableQualityLevelClamper(mManifest);
        final VideoResolutionFilter filter = new VideoResolutionFilter(clamper, videoStream);
        // Must follow stream selection, because the context takes mSelectedStreams and the
        // filter's resolution list. It is created in the UNATTACHED bind state since no player
        // drives a download.
        mContext = ContentSessionContext.create(mPlayableContent,
                                                mVideoSpecification,
                                                ContentSessionType.DOWNLOAD,
                                                mManifest,
                                                mAudioVideoUrls,
                                                mSelectedStreams,
                                                filter.getResolutions(0),
                                                mConfig,
                                                null,
                                                mManifestAcquiryStopwatch,
                                                LiveStreamingPlaybackConfig.getInstance(),
                                                mStoragePath,
                                                mNetworkHistoryManager,
                                                null,
                                                BandwidthStats.newInstance(mAppUid),
                                                mContentUrlSelector,
                                                mPlaybackEventReporter,
                                                clamper,
                                                PlayerBindState.UNATTACHED,
                                                mQoeEvaluator);

        // Replaces the manifest switching policy set in begin(): the manifest is already fetched,
        // and from here the selector serves fragment downloads.
        mContentUrlSelector.setContentUrlSwitchingPolicy(mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForFragment());

        // Chooses one video quality level by passing 0, a bitrate cap and the context's max
        // resolution. The cap comes from the media quality config, keyed by the requested quality,
        // that resolution and the stream's FourCC.
        final VideoQualityLevel videoQualityLevel = videoStream
                .getClosestQualityLevelWithResolutionCap(0,
                        mMediaQualityConfig.getVideoDownloadBitrateCap(mediaQuality,
                                mContext.getMaxResolution(),
                                videoStream.getFourCC()),
                        mContext.getMaxResolution());
        // Video is the first URI, spanning up to chunk index getNumChunks() - 1, the last chunk; a
        // stream of 300 chunks yields end index 299.
        final List<SmoothStreamingURI> smoothStreamingURIs =
                Lists.newArrayList(
                        new SmoothStreamingURI(
                                            mSelectedStreams.getVideoStream(),
                                            videoQualityLevel,
                                            mSelectedStreams.getVideoStream().getNumChunks() - 1));

        // Adds one URI per selected audio stream at its chosen quality, so a title with two
        // selected audio tracks downloads three streams in total.
        for (final AudioStreamAndQualityPair audioSelection : mSelectedStreams.getAudioStreamAndQualityPairs()) {
            final StreamIndex audioStream = audioSelection.getAudioStream();
            smoothStreamingURIs.add(new SmoothStreamingURI(
                        audioStream,
                        audioSelection.getAudioQualityLevel(),
                        audioStream.getNumChunks() - 1));
        }

        // Shared config whose reserved megabytes set the safety margin in the disk check below.
        final SingleFileDownloadConfig downloadConfig = SingleFileDownloadConfig.getInstance();

        try {
            // Composite task over all URIs writing under mStoragePath; an IOException while
            // creating it is reported as DISK_ERROR with the same message.
            mContentDownloader = CompositeDownloader.newDownloadTask(smoothStreamingURIs,
                                                                     mDownloadService,
                                                                     mStoragePath,
                                                                     mContentEventDispatcher,
                                                                     mContentUrlSelector,
                                                                     mPlayableContent,
                                                                     downloadConfig,
                                                                     mScopedContentStore,
                                                                     mContext);
        } catch (final IOException e) {
            throw new ContentException(ContentError.DISK_ERROR, e.getMessage());
        }

        // Ready-to-watch state is driven by the downloader's progress against the content duration
        // and the configured delta percentage.
        mReadyToWatch = new SingleFileDownloaderReadyToWatch(mContentDownloader,
                                                                mContext.getDuration(),
                                                                mConfig.getSingleFileReadyToWatchDeltaPercentage());

        // padding size of disk full error: include amount of data still left to be downloaded
        final long diskAvailableBytes = DiskUtils.getDiskSpace(mStoragePath.getAbsolutePath());
        final long amountDownloadedBytes = mContentDownloader.getDownloadedSizeBytes();
        final long amountRemainingToDownloadBytes = mContentDownloader.getTotalSizeBytes() - amountDownloadedBytes;
        final long fudgeFactorBytes = DataUnit.MEGABYTES.toBytes(downloadConfig.getReservedSizeMegaBytes());
        // Example: 1000 MB free, total 900 MB, downloaded 100 MB, reserve 200 MB gives remaining
        // 800 and 800 + 200 >= 1000, so DISK_FULL. When nothing remains the check is skipped, even
        // on a full disk.
        if (amountRemainingToDownloadBytes > 0 && amountRemainingToDownloadBytes + fudgeFactorBytes >= diskAvailableBytes) {
            throw new ContentException(DISK_FULL);
        }
    }

    /**
     * Attempts to set the {@link ProtectionHeader}s for this content
     * @throws ContentException
     */
    private void setProtectionHeader() throws ContentException {
        // Does nothing for unencrypted manifests, so no metadata event is posted for them.
        if (mManifest.isEncrypted()) {
            ProtectionHeader protectionHeader = mManifest.getProtectionHeader();
            if (protectionHeader == null) {
                // When the manifest carries no header, it is read from a content fragment through
                // the current URL selector and context.
                protectionHeader = mPsshFragmentAcquirer.getProtectionHeaderFromFragment(-1,
                                                                                    mContentUrlSelector,
                                                                                    mContext,
                                                                                    true,
                                                                                    null);
            }
            // Config-gated wrap of the raw header in its validating form before use.
            if (mConfig.shouldValidateProtectionHeaderBeforeUsing()) {
                protectionHeader = ProtectionHeaderWithValidation.fromRawProtectionHeader(protectionHeader);
            }
            try {
                // Only sets the header if the context state has none yet; a PSSH parse failure
                // surfaces as CDN_ERROR.
                mContext.getState().setProtectionHeaderIfUnset(protectionHeader, null);
            } catch (final IOException e) {
                throw new ContentException(ContentError.CDN_ERROR, "Error parsing the PSSH: ", e);
            }
            // Announces the acquired header, Base64-encoded, on the event bus for this content and
            // DOWNLOAD session type.
            mContentEventDispatcher.postEvent(
                    new ContentMetadataAcquiredEvent(mContext.getContent(),
                            mContext.getSessionType(),
                            protectionHeader.getBase64EncodedData()));
        }
    }

    /**
     * Blocks until the native library loader reports its result; a false result is logged and
     * becomes ERROR_LOADING_NATIVE_LIBRARIES.
     */
    private void waitForNativeLibrariesInitialization() throws ContentException {
        if (!mLibraryLoader.waitForInitialization()) {
            final String errorMessage = "Failed to load the playback native libraries!";
            DLog.errorf(errorMessage);
            throw new ContentException(ContentError.ERROR_LOADING_NATIVE_LIBRARIES, errorMessage);
        }
    }

    /**
     * Starts Download Service.
     */
    @Override
    public void begin() throws MediaException {
        // No-op when already active or after end(). A begin() that threw leaves both flags false,
        // so a later begin() runs the whole sequence again.
        synchronized (mStartStopMutex) {
            if (!mIsCancelled && !mIsActive) {
                // Native libraries must be ready before any manifest or download work starts.
                waitForNativeLibrariesInitialization();
                mEventTranslator.begin();
                try {
                    // This NullPointerException is not a ContentException, so the catch below does
                    // not post a fatal event for a missing initialize().
                    checkNotNull(mAudioVideoUrls, "must call initialize before calling begin");
                    // Fresh selector for this session, first given a manifest switching policy;
                    // initializeModels() later swaps in the fragment policy.
                    mContentUrlSelector = mContentUrlSelectorFactory.newContentUrlSelector(mAudioVideoUrls, mContentEventDispatcher, false, null);
                    mContentUrlSelector.setContentUrlSwitchingPolicy(mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForManifest());
                    DLog.logf("Starting Download ContentSession for %s using url %s, session type %s", mVideoSpecification, mContentUrlSelector.getCurrentContentUrl(), ContentSessionType.DOWNLOAD);
                    mPlayableContent = PlayableContent.newPlayableContent(mVideoSpecification);
                    mScopedContentStore.begin(mPlayableContent, ContentSessionType.DOWNLOAD, mContentEventDispatcher, mContext);
                    // Fetches the manifest through the selector for this encode id and storage
                    // path, passing the DRM scheme and the spec's content type.
                    mManifest = mManifestAcquirer.getManifestFromUrl(mContentUrlSelector,
                            mAudioVideoUrls.getEncodeId(),
                            mStoragePath,
                            mPlayableContent,
                            ContentSessionType.DOWNLOAD,
                            false,
                            mDrmScheme,
                            mLifecycleProfiler,
                            null,
                            mVideoSpecification.getContentType());
                    // Order matters: initializeModels needs the manifest, start() needs the task
                    // it creates, and setProtectionHeader needs the context and selector. The
                    // session becomes active only after all succeed.
                    initializeModels();
                    mContentDownloader.start();
                    setProtectionHeader();
                    mIsActive = true;
                } catch (ContentException cme) {
                    // Reports the failure as a fatal content event tagged with the current
                    // consumption id, which is null if the selector was never built, then rethrows
                    // to the caller.
                    mContentEventDispatcher.postEvent(new FatalContentEventError(mPlayableContent, ContentSessionType.DOWNLOAD, cme, getConsumptionId()));
                    throw cme;
                }
            }
        }
    }

    /**
     * Gracefully terminates the downloader
     * <p>
     * param interrupt - param is not used in downloader stop() method
     */
    @Override
    public void end(final boolean interrupt) {
        // Posts the session-ending event on every call, including repeated ones, because that step
        // comes before the mIsCancelled check.
        synchronized (mStartStopMutex) {
            mContentEventDispatcher.postEvent(new ContentEventSessionEnding(mPlayableContent, ContentSessionType.DOWNLOAD));
            // mIsCancelled makes this teardown run at most once and also blocks any later begin().
            // It runs after a begin() that failed part way too, so what that begin() started ends.
            if (!mIsCancelled) {
                mIsCancelled = true;
                mIsActive = false;

                // Null when begin() never ran or failed before initializeModels() created the
                // task.
                if (mContentDownloader != null) {
                    mContentDownloader.stop();
                }

                mEventTranslator.end();

                // A content store failure is only logged, so the event bus, manifest acquirer and
                // manifest are still shut down and released.
                try {
                    if (mPlayableContent != null) {
                        mScopedContentStore.end(ContentSessionType.DOWNLOAD, mPlayableContent);
                    }
                } catch (final ContentException e) {
                    DLog.errorf(e.getMessage());
                }

                // The shared event bus is shut down, so nothing posted to it after end() is
                // handled.
                mContentEventDispatcher.shutdown();
                mManifestAcquirer.shutdown();

                // Null when begin() failed before the manifest arrived.
                if (mManifest != null) {
                    mManifest.release();
                }
            }
        }
    }

    /**
     * Returns mAudioVideoUrls from the current container
     */
    @Override
    @Nullable
    public AudioVideoUrls getAudioVideoUrls() {
        // Null until initialize() is called.
        return mAudioVideoUrls;
    }

    /**
     * Fatal errors are not tracked by this session.
     * @return always null
     */
    @Override
    @Nullable
    public ContentException getLastFatalError() {
        return null;
    }

    /**
     * Returns active state of the content session.
     *
     * @return True if session is currently active.
     */
    @Override
    public boolean isActive() {
        // Reads the volatile flag without the lock, so it may briefly lag a begin() or end()
        // running on another thread.
        return mIsActive;
    }

    /**
     * Returns the {@link ContentManagementEventBus} for ContentSession to post relevant events to
     */
    @Override
    public ContentManagementEventBus getEventDispatcher() {
        return mContentEventDispatcher;
    }

    /**
     * Returns the ContentSessionContext for the current playback context.
     */
    @Override
    public ContentSessionContext getContext() {
        // Throws IllegalStateException until initializeModels() has built the context.
        checkState(mContext != null, "Must call begin() before getContext()!");
        return mContext;
    }

    /**
    * Download sessions do not capture manifests; always returns null.
    */
    @Override
    @Nullable
    public ManifestCapturerInterface getManifestCapturer() {
        return null;
    }

    /**
     * Not supported for download sessions.
     */
    @Override
    public void setWANStreamingStatus(final boolean isOnWAN) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the total size needed to finish downloading of this session
     *
     * @return The total size in bytes.
     */
    @Override
    public long getTotalNeededSizeInBytes() {
        // Size of all streams the composite task covers, whether or not already on disk.
        checkState(mContentDownloader != null, "Must call begin() before getTotalNeededSizeInBytes()!");
        return mContentDownloader.getTotalSizeBytes();
    }

    /**
     * Returns the remaining size needed to finish downloading of this session
     *
     * @return The remaining size in bytes.
     */
    @Override
    public long getRemainingNeededSizeInBytes() {
        checkState(mContentDownloader != null, "Must call begin() before getRemainingNeededSizeInBytes()!");
        // Example: total 500 MB with 120 MB downloaded returns 380 MB.
        return mContentDownloader.getTotalSizeBytes() - mContentDownloader.getDownloadedSizeBytes();
    }

    /**
     * Download sessions have no audit ping URL.
     *
     * @param deviceType The device type for the ping; cannot be null
     *
     * @return always null
     */
    @Override
    public String getAuditPingUrl(@Nonnull final String deviceType) {
        return null;
    }

    /**
     * Not supported for download sessions.
     */
    @Override
    public boolean secondaryDownloadsAllowed() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported for download sessions.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    @Nullable
    public byte[] getAudioDefaultKeyId() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported for download sessions.
     *
     * @throws UnsupportedOperationException always
     */
    @Override
    @Nullable
    public byte[] getVideoDefaultKeyId() {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws UnsupportedOperationException; download quality is fixed by the spec given to
     * initialize().
     */
    @Override
    public void setMediaQuality(final MediaQuality mediaQuality) {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported for download sessions.
     *
     * @param maxResolution
     * ResolutionBand describing the max resolution.
     * @throws UnsupportedOperationException always
     */
    @Override
    public void setMaxResolution(final VideoResolution.ResolutionBand maxResolution) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    @Override
    public void setPlaybackPerformanceReport(final PlaybackPerformanceReport playbackPerformanceReport) {
        throw new UnsupportedOperationException();
    }

    /**
     * The (Base 64 encoded) header encryption header of the content.
     *
     * @return The encoded encryption header.
     * @throws ContentException
     * If an error occurs trying to generate the header.
     */
    @Override
    public String getEncodedEncryptionHeader() throws ContentException {
        // Returns null when the context state holds no video protection header.
        checkState(mContext != null, "Must call begin() before getEncodedEncryptionHeader()!");
        final ProtectionHeader protectionHeader = mContext.getState().getVideoProtectionHeader();
        return protectionHeader == null ? null : protectionHeader.getBase64EncodedData();
    }

    /**
     * Not supported for download sessions.
     * @throws UnsupportedOperationException always
     */
    @Override
    public boolean shouldSwitchAudioAdaptationSet() {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    @Override
    public PlaybackSessionProtocol getProtocol() {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws UnsupportedOperationException, as do the time window end and last available
     * time methods.
     */
    @Override
    public long getTimeWindowStartMillis() throws ContentException {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getTimeWindowEndMillis() throws ContentException{
        throw new UnsupportedOperationException();
    }

    /**
     * Estimates downloaded duration by assuming bytes spread evenly over time, then subtracts the
     * position. Example: 100 s duration, 25 of 100 MB downloaded gives 25 s, and a 10 s position
     * returns 15 s. Positions past that point give a negative result.
     */
    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long positionNanos) {
        checkState(mContext != null, "Must call begin() before getDownloadedTimeAfterPositionInNanos()!");

        final long totalDurationInNanos = mContext.getDuration().getTotalNanoSeconds();
        final long downloadedSizeBytes = mContentDownloader.getDownloadedSizeBytes();
        final long totalSizeBytes = mContentDownloader.getTotalSizeBytes();
        // If both sizes are 0 the ratio is NaN, and casting a NaN expression to long yields 0.
        final double targetDownloadedDurationInNanos = (double)totalDurationInNanos * ((double)downloadedSizeBytes/(double)totalSizeBytes);

        return (long)(targetDownloadedDurationInNanos - positionNanos);
    }

    @Override
    public TimeSpan getLastAvailableTime() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReadyToWatch getReadyToWatch() {
        // Null until begin() reaches initializeModels(), since it wraps the download task.
        return mReadyToWatch;
    }

    @Override
    public void notifyPlayerBindStateChange(@Nonnull final PlayerBindState playerBindState) {
      // No impact to the download state, can be ignored.
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    @Override
    public boolean verifyAudioCachedContent(long audioOffset) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the current content url selector for this session.
     */
    @Override
    @Nullable
    public ContentUrlSelector getContentUrlSelector() {
        // Null before begin() creates it; after that it is the same selector the downloader and
        // context use.
        return mContentUrlSelector;
    }

    /**
     * Not supported for download sessions.
     */
    @Override
    public void refreshManifest() throws MediaException {
        throw new UnsupportedOperationException();
    }

    /**
     * Get a string representing the consumption id (aka sessionId) for the current CDN.
     */
    @Override
    @Nullable
    public String getConsumptionId() {
        // The consumption id is the session id of the selector's current content URL; null before
        // begin() has built the selector.
        return mContentUrlSelector != null ? mContentUrlSelector.getCurrentContentUrl().getSessionId() : null;
    }

    /**
     * @return the current audio format of this session
     */
    @Override
    @Nonnull
    public AudioFormat getCurrentAudioFormat() {
        // Reports the audio format of the selected quality level for the selected audio stream, as
        // chosen during initializeModels().
        checkState(mManifest != null, "Must call begin() before getAudioFormatList()!");
        final StreamIndex audioStream = mSelectedStreams.getAudioStream();

        return mSelectedStreams.getSelectedAudioQualityLevelForStreamIndex(audioStream).getAudioFormat();
    }

    /**
     * @return a list of audio formats available for this session based on session state
     */
    @Override
    @Nonnull
    public ImmutableSet<AudioFormat> getAudioFormatSet() {
        // Derived from every supported audio stream in the manifest for the spec's language, with
        // AudioFormat.MAX passed in, not from the streams selected for download.
        checkState(mManifest != null, "Must call begin() before getAudioFormatList()!");

        return AudioTrackUtils.getAvailableAudioFormats(mStreamSelector.getSupportedAudioStreams(mManifest,
                                                                                                  AudioFormat.MAX,
                                                                                                  mVideoSpecification.getAudioLanguage()));
    }  

    /*
     * @return a list of all available AudioTrackMetadata for the content. This is retrieved
     *         from the ContentUrlSet, and is NOT based on currently downloaded assets.
     */
    @Override
    @Nonnull
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() {
        // Throws a NullPointerException if initialize() was never called.
        checkNotNull(mAudioVideoUrls, "AudioVideoUrls is null inside ContentSession");
        return mAudioVideoUrls.getAudioTrackMetadataList();
    }

    /**
     * Not supported for download sessions.
     */
    @Override
    public void setPlaybackRestrictedToBufferedContent(boolean isRestrictedToBufferedContent) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always throws UnsupportedOperationException, as do the audio language getters.
     */
    @Override
    public boolean isFullyDownloadedFromNanos(final long positionNanos) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public Set<String> getAvailableAudioLanguages() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public String getCurrentAudioLanguage() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nullable
    public TimeShiftPolicy getTimeShiftPolicy() {
        // Download sessions have no time shift policy.
        return null;
    }

    @Override
    public boolean isRestarting() {
        // A download session never reports a restart.
        return false;
    }

    @Override
    public boolean isEncryptedContent() {
        // Reads encryption from the context's manifest, so it throws IllegalStateException until
        // initializeModels() has run.
        checkState(mContext != null, "Must call begin() before isEncryptedContent()!");
        return mContext.getManifest().isEncrypted();
    }
}
