/*
 * Runs one Smooth Streaming content session, from manifest acquisition through downloading to
 * teardown, for both VOD and live content. initialize() stores the video specification, URLs,
 * storage path and DRM scheme. begin() then loads native libraries, builds a content URL selector,
 * acquires the manifest, and builds the context, stream selections, accessor, ready-to-watch and
 * protocol before starting the downloader and setting the protection header. Live manifests whose
 * minimum update period is below a configured threshold are refreshed by a self-rescheduling task
 * on an executor, and mRefreshTaskLock guards the pending future. begin(), end() and
 * refreshManifest() serialize on mStartStopMutex, and most getters throw IllegalStateException
 * until begin() has built the object they read.
 */
package com.amazon.avod.content;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.content.config.ClientStreamPreferences;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.downloading.ContentAccessorFactory;
import com.amazon.avod.content.event.ContentEventSessionEnding;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentMetadataAcquiredEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.ManifestRefreshEvent;
import com.amazon.avod.content.performance.PerformanceMonitor;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.readytowatch.ReadyToWatchFactory;
import com.amazon.avod.content.smoothstream.PlaybackSessionProtocolFactory;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.StartAudioBitrateSelectionMode;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.StreamingUtils;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeader;
import com.amazon.avod.content.smoothstream.manifest.ProtectionHeaderWithValidation;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifest;
import com.amazon.avod.content.smoothstream.manifest.RefreshableManifestValidator;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.manifest.resilience.MalformedManifestEventProxy;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.VideoResolutionFilter;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioTrackUtils;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.content.urlvending.QoeEvaluator;
import com.amazon.avod.content.urlvending.QoeEvaluatorFactory;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeShiftPolicyConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.playbackclient.audiotrack.AudioTrackPreference;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.throughput.BandwidthStats;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.IETFUtils;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SmoothStreamingContentSession
        implements ContentSession
{
    /**
     * Injected collaborators follow; only the event bus, lifecycle profiler, refresh executor,
     * reporter, manifest capturer and live cache executor are null-checked in the constructor.
     */
    private final NetworkHistoryManager mNetworkHistoryManager;
    private final ContentAccessorFactory mAccessorFactory;
    private final ContentManagementEventBus mContentEventDispatcher;
    private final ManifestAcquirerInterface mManifestAcquirer;
    private final PsshFragmentAcquirer mPsshAudioFragmentAcquirer;
    private final PsshFragmentAcquirer mPsshVideoFragmentAcquirer;
    private final PlaybackSessionProtocolFactory mSessionProtocolFactory;
    private final ReadyToWatchFactory mReadyToWatchFactory;
    private final StreamSelector mStreamSelector;
    private final MediaProfiler mProfiler;
    private final WriterScopedContentStore mScopedContentStore;
    private final QualityLevelClamperFactory mClamperFactory;
    private final PlaybackNativeLibrariesLoader mLibraryLoader;
    private final SmoothStreamingContentSessionEventTranslator mEventTranslator;
    private final ContentUrlSelectorFactory mContentUrlSelectorFactory;
    private final ContentUrlSwitchingPolicyFactory mContentUrlSwitchingPolicyFactory;
    private final PerformanceMonitor mPerformanceMonitor;
    private final Heuristics mHeuristics;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    private final LifecycleProfiler mLifecycleProfiler;
    private final LiveWindowDuration mLiveWindowDuration;
    private final ScheduledExecutorService mRefreshManifestExecutorService;
    private final PlaybackEventReporter mPlaybackEventReporter;
    private final ManifestCapturerInterface mManifestCapturer;
    private final RefreshableManifestConfig mRefreshableManifestConfig;
    private final MalformedManifestEventProxy mMalformedManifestEventProxy;
    /**
     * Passed to BandwidthStats.newInstance each time the models are initialized.
     */
    private final int mAppUid;

    /**
     * Set to true only when a RETRY_STOP error is classified as retriable, and never reset here;
     * volatile so isRestarting() sees it from other threads.
     */
    private volatile boolean mIsRestarting = false;
    /**
     * Becomes true after the first manifest-format report, so later reports happen only when
     * per-refresh reporting is enabled.
     */
    private boolean mReportedManifestFormat;
    /**
     * The same stopwatch instance is handed to the context, so restarting it after each live
     * manifest download marks the time since the last live manifest was acquired.
     */
    private final Stopwatch mManifestAcquiryStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker());
    /**
     * Set by initialize(); begin() throws NullPointerException if it is still null.
     */
    private AudioVideoUrls mAudioVideoUrls;
    /**
     * Null unless the session is live and has at least one content URL; passed through to every
     * manifest refresh.
     */
    private RefreshableManifestValidator mRefresableManifestValidator;
    private String mContentUrlSetId;

    /**
     * Created in begin(); getContentUrlSelector() and getConsumptionId() throw until then.
     */
    private ContentUrlSelector mContentUrlSelector = null;

    /**
     * A new instance is made on every initializeModels() call; it is started in startDownloader()
     * and stopped in end(), in both cases only when BandwidthStats is supported.
     */
    private BandwidthStats mBandwidthStats;

    // Set once end() has been called; never cleared afterwards.
    private boolean mIsCancelled = false;
    /**
     * True only after begin() finishes without exception and until end(); initializeModels() also
     * reads it to decide between creating and reusing the accessor and protocol.
     */
    private volatile boolean mIsActive = false;
    /**
     * Set as the final step of end(); the refresh task and the live PSSH path check it to stop
     * quietly once the executors are shut down.
     */
    private volatile boolean mIsShutdown = false;

    /**
     * Created once, on the first initializeModels() call, and reused across manual refreshes;
     * stopped and disposed in end().
     */
    private ContentAccessor mAccessor;
    private ContentSessionContext mContext;
    private ReadyToWatch mReadyToWatch;
    private PlaybackSessionProtocol mProtocol;
    /**
     * Fragment indices at the resolved start time, computed in initializeModels() and used to
     * fetch live PSSH data from the first fragments to be played.
     */
    private int mVideoStartFragmentIndex;
    private int mAudioStartFragmentIndex;
    /**
     * The wrapper is created once in begin() and refreshed in place afterwards, so the context and
     * accessor keep the same manifest object.
     */
    private RefreshableManifest mManifest;
    private VideoSpecification mVideoSpecification;
    private PlayableContent mPlayableContent;
    private ContentSessionType mSessionType;
    // Indicates how many miliseconds have passed from content availability (player clock).
    private long mPlayerTimelineMillis;
    /**
     * Wall-clock time of the last manifest acquisition; postManifestRefreshEvent() adds the time
     * elapsed since it to mPlayerTimelineMillis and then moves it forward.
     */
    private long mLastManifestRefreshTimeInMillis;
    private File mStoragePath;
    /**
     * Snapshot of the accessor's sizes and last available time taken in end() for non-live
     * sessions, so those getters keep answering after the accessor is disposed.
     */
    private StoredContentInfo mStoredContentInfo;

    /**
     * Held by begin(), end() and refreshManifest(); Java monitors are reentrant, so end(true) can
     * be called from error handling while one of the others already holds it.
     */
    private final Object mStartStopMutex = new Object();

    private StreamSelections mSelectedStreams;
    /**
     * Chosen in selectStreams(); shouldSwitchAudioAdaptationSet() only compares selections when it
     * is NETWORK_HISTORY_BASED.
     */
    private StartAudioBitrateSelectionMode mStartAudioBitrateSelectionMode;

    private DrmScheme mDrmScheme = null;

    /**
     * cancelFutureRefresh() and scheduleManifestRefresh() only tryLock and silently do nothing if
     * another thread holds it, while cleanRefreshTask() waits for it.
     */
    private final ReentrantLock mRefreshTaskLock = new ReentrantLock();
    /**
     * The single pending refresh, or null; every read and write goes through mRefreshTaskLock.
     */
    private ScheduledFuture<?> mManifestRefreshFuture;

    /**
     * Scheduled on mRefreshManifestExecutorService; each run acquires a manifest, and that
     * acquisition schedules the next run.
     */
    private final Runnable mRefreshManifestRunnable;
    /**
     * Runs the live cache ticker; end() shuts it down with shutdownNow(), which interrupts the
     * ticker loop.
     */
    private final ScheduledExecutorService mLiveCacheExecutor;
    /**
     * A random identifier created per session and passed to the manifest acquirer and both PSSH
     * fragment acquirers.
     */
    private final String mContentSessionUUID;
    /**
     * Read once at construction; it scales the minimum update period to give the retry delay after
     * a stale live manifest.
     */
    private final float mManifestDownloadFactor;

    /**
     * Handed to the context each time it is created, so contexts rebuilt by refreshManifest()
     * start with the latest bind state.
     */
    private PlayerBindState mPlayerBindState = PlayerBindState.UNATTACHED;

    // Last fatal error reported by this session.
    @Nullable
    private ContentException mLastFatalError = null;

    /**
     * Filled in initializeModels(), either across all audio formats or only for the
     * specification's audio format, depending on configuration.
     */
    @Nullable
    private Set<String> mAvailableAudioLanguages;

    @Nullable
    private String mCurrentAudioLanguage;

    /**
     * Built in the constructor, started in begin(), given the quality clamper in
     * initializeModels(), and ended in end().
     */
    private final QoeEvaluator mQoeEvaluator;
    private final ClientStreamPreferences mClientStreamPreferences;

    /**
     * Only sets up state; the object does nothing until initialize() and then begin() are called.
     */
    public SmoothStreamingContentSession(
            final NetworkHistoryManager networkHistoryManager,
            @Nonnull final ContentManagementEventBus eventBus,
            final ContentAccessorFactory accessorFactory,
            final ManifestAcquirerInterface manifestAcquirer,
            final PsshFragmentAcquirer psshAudioFragmentAcquirer,
            final PsshFragmentAcquirer psshVideoFragmentAcquirer,
            final PlaybackSessionProtocolFactory sessionProtocolFactory,
            final ReadyToWatchFactory readyToWatchFactory,
            final StreamSelector streamSelector,
            final MediaProfiler profiler,
            final WriterScopedContentStore scopedContentStore,
            final QualityLevelClamperFactory clamperFactory,
            final PlaybackNativeLibrariesLoader libraryLoader,
            final ContentUrlSelectorFactory contentUrlSelectorFactory,
            final ContentUrlSwitchingPolicyFactory contentUrlSwitchingPolicyFactory,
            final PerformanceMonitor performanceMonitor,
            final Heuristics heuristics,
            final SmoothStreamingPlaybackConfig config,
            final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            @Nonnull final LifecycleProfiler profiler2,
            @Nullable final LiveWindowDuration liveWindowDuration,
            @Nonnull final ScheduledExecutorService refreshManifestExecutorService,
            @Nonnull final PlaybackEventReporter reporter,
            @Nonnull final ManifestCapturerInterface manifestCapturer,
            final int appUid,
            @Nonnull final ScheduledExecutorService liveCacheExecutor
    )
    {
        mNetworkHistoryManager = networkHistoryManager;
        mAccessorFactory = accessorFactory;
        mContentEventDispatcher = Preconditions.checkNotNull(eventBus, "eventBus");
        mManifestAcquirer = manifestAcquirer;
        mPsshAudioFragmentAcquirer = psshAudioFragmentAcquirer;
        mPsshVideoFragmentAcquirer = psshVideoFragmentAcquirer;
        mSessionProtocolFactory = sessionProtocolFactory;
        mReadyToWatchFactory = readyToWatchFactory;
        mStreamSelector = streamSelector;
        mProfiler = profiler;
        mScopedContentStore = scopedContentStore;
        mClamperFactory = clamperFactory;
        mLibraryLoader = libraryLoader;
        // The translator wraps the same event bus and only starts translating when begin() calls
        // mEventTranslator.begin().
        mEventTranslator = new SmoothStreamingContentSessionEventTranslator(mContentEventDispatcher);
        mContentUrlSelectorFactory = contentUrlSelectorFactory;
        mContentUrlSwitchingPolicyFactory = contentUrlSwitchingPolicyFactory;
        mPerformanceMonitor = performanceMonitor;
        mHeuristics = heuristics;
        mConfig = config;
        mLiveStreamingPlaybackConfig = liveStreamingPlaybackConfig;
        mLifecycleProfiler = Preconditions.checkNotNull(profiler2, "lifecycleProfiler");
        mLiveWindowDuration = liveWindowDuration;
        mRefreshManifestExecutorService = Preconditions.checkNotNull(refreshManifestExecutorService, "refreshManifestExecutorService");
        mPlaybackEventReporter = Preconditions.checkNotNull(reporter, "playbackEventReporter");
        mManifestCapturer = Preconditions.checkNotNull(manifestCapturer, "manifestCapturer");
        mAppUid = appUid;
        mRefreshableManifestConfig = RefreshableManifestConfig.getInstance();
        mContentSessionUUID = UUID.randomUUID().toString();
        // For example, with a minimum update period of 2000 ms and a factor of 0.5, a stale
        // manifest is retried after 1000 ms.
        mManifestDownloadFactor = RefreshableManifestValidator.RefreshableManifestValidatorConfig.getInstance()
                .getManifestReDownloadFactor();
        mMalformedManifestEventProxy = new MalformedManifestEventProxy(mContentEventDispatcher, mConfig);
        // The refresh task has three outcomes: it stops after shutdown, retries after the
        // configured retry delay while no manifest exists yet, or refreshes the manifest and posts
        // a refresh event.
        mRefreshManifestRunnable = new Runnable() {

            @Override
            public void run() {
                if (mIsShutdown) {
                    DLog.warnf("Not scheduling manifest refresh as ContentSession has been shutdown");
                } else if (mManifest == null) {
                    DLog.warnf("Cannot refresh a 'null' manifest.");
                    rescheduleManifestRefresh(mRefreshableManifestConfig.getRetriableTaskDelayInMillis());
                } else {
                    try {
                        // The future for this running task is not done and has a delay of zero or
                        // less, so scheduleManifestRefresh() would treat it as an earlier pending
                        // refresh and never schedule the next one; clearing it first lets the
                        // acquisition below chain the next refresh.
                        cleanRefreshTask();
                        // acquireManifest(true) already schedules the next refresh through
                        // scheduleManifestRefreshIfNecessary() before the new manifest is merged
                        // into mManifest.
                        mManifest.refresh(acquireManifest(true), mRefresableManifestValidator, true,
                                mContentUrlSelector.getCurrentContentUrl());
                        DLog.devf("manifest refreshed");
                        postManifestRefreshEvent();
                    } catch (RefreshableManifestValidator.InvalidManifestRefreshOperationException ex) {
                        handleInvalidManifestRefreshOperationException(ex);
                    } catch (ContentException ex) {
                        DLog.warnf("manifest refresh exception %s", ex.getMessage());
                        // Only RETRY_STOP comes back as retriable, and it is retried after one
                        // full minimum update period; other codes are uploaded and logged here
                        // without a fatal event or end().
                        final ErrorType type = handleContentExceptionErrorCodes(ex);
                        if (type != ErrorType.FATAL_ERROR) {
                            scheduleManifestRefreshIfNecessary(mManifest, true, mManifest
                                    .getMinimumUpdatePeriod().getTotalMilliseconds());
                        }
                        // LIVE_STALE_MANIFEST is classified as fatal, so this scaled-delay
                        // schedule is the only retry it gets.
                        if(ContentException.ContentError.LIVE_STALE_MANIFEST.equals(ex.getErrorCode())){
                            // Stale manifest: retry after the minimum update period scaled by the configured factor
                            DLog.logf("refresh manifest with last load latency %d",
                                    (long) (mManifest.getMinimumUpdatePeriod().getTotalMilliseconds() * mManifestDownloadFactor));
                            scheduleManifestRefreshIfNecessary(mManifest, true,
                                    (long) (mManifest.getMinimumUpdatePeriod().getTotalMilliseconds() * mManifestDownloadFactor));
                        }
                    }
                }

            }

        };
        mLiveCacheExecutor = Preconditions.checkNotNull(liveCacheExecutor, "liveCacheExecutor");

        // Without heuristics the static QoE configuration is used; otherwise the heuristics supply
        // their own.
        final QoeConfigInterface qoeConfig = mHeuristics == null ? QoeConfig.INSTANCE : mHeuristics.getQoeConfig();
        this.mQoeEvaluator = QoeEvaluatorFactory.INSTANCE.newQoeEvaluator(mContentEventDispatcher, qoeConfig);
        mClientStreamPreferences = ClientStreamPreferences.getInstance();
    }

    /**
     * Uploads the captured manifest for diagnostics and classifies the exception. A stop in retries
     * is treated as retriable (origin failover), every other error as fatal.
     *
     * @param ex
     *            - the content exception at playback level.
     * @return Whether this exception should result in fatal error or we should retry.
     */
    private ErrorType handleContentExceptionErrorCodes(@Nonnull final ContentException ex) {

        Preconditions.checkNotNull(ex, "exception");

        // Every content error, retriable or not, triggers a manifest upload and a discrete
        // diagnostic event carrying the error code.
        mManifestCapturer.uploadFromException(ex);
        mContentEventDispatcher.postEvent(new AloysiusDiagnosticEvent("UploadedManifestRefreshExceptionToS3",
                "ContentException with error code: " + ex.getErrorCode(), AloysiusDiagnosticsState.Discrete));

        ErrorType errorType = ErrorType.FATAL_ERROR;
        // RETRY_STOP is the only retriable code; setting mIsRestarting lets the owner see through
        // isRestarting() that the session should restart instead of failing.
        if (ex.getErrorCode().equals(ContentException.ContentError.RETRY_STOP)) {
            DLog.warnf("Swallowing content exception as a stop in retries indicates origin failover trigger");

            errorType = ErrorType.RETRIABLE_ERROR;
            mIsRestarting = true;
        }
        return errorType;
    }

    /**
     * Ends the session on a fatal refresh error (unless suppressed by configuration), otherwise
     * postpones the refresh to a later attempt.
     *
     * @param ex
     *            - the invalid manifest refresh error.
     */
    private void handleInvalidManifestRefreshOperationException(@Nonnull final RefreshableManifestValidator.InvalidManifestRefreshOperationException ex) {

        // The message carries the validator's error type and is reused for both the log entry and
        // the diagnostic event.
        final String warnMessage =
                String.format("invalid manifest refresh exception, message: %s, errorType: %s", ex.getMessage(), ex.getErrorType());
        DLog.warnf(warnMessage);

        // Upload the fetched manifest for diagnostics
        mManifestCapturer.uploadFromException(ex);
        mContentEventDispatcher.postEvent(new AloysiusDiagnosticEvent("UploadedManifestRefreshExceptionToS3",
                warnMessage, AloysiusDiagnosticsState.Discrete));
        // On the fatal path end(true) also shuts down the event dispatcher; on the other path any
        // pending refresh is cancelled and replaced with one after the retry delay.
        if (ex.isFatal() && !mRefreshableManifestConfig.suppressManifestValidationFatalErrors()) {
            postFatalError(ex);
            end(true);
        } else {
            rescheduleManifestRefresh(mRefreshableManifestConfig.getRetriableTaskDelayInMillis());
        }
    }

    /**
     * Fetches a manifest through the URL selector, records timing, and schedules the next live
     * refresh where needed; isLiveStream only sets the flag passed to the acquirer, while
     * scheduling uses the video specification.
     */
    private Manifest acquireManifest(final boolean isLiveStream) throws ContentException
    {
        mProfiler.start(ProfilerTags.BEGIN_GETMANIFEST);
        final Stopwatch getManifestDurationStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker()).start();
        // An absent encode id is passed to the acquirer as an empty string instead of null.
        String encodeId = "";
        if (mAudioVideoUrls.getEncodeId() != null) {
            encodeId = mAudioVideoUrls.getEncodeId();
        }

        // Before the context exists this is the initial acquisition and the requested session type is used;
        // afterwards the context's effective session type is used.
        ContentSessionType typeToUseWithManifestCall = (mContext != null)
                ? mContext.getEffectiveSessionType()
                : mSessionType;

        // The acquirer receives the current selector, so the URL used follows whatever switching
        // policy is installed at that moment (manifest policy at begin and on manual refresh,
        // fragment policy afterwards).
        final Manifest manifest = mManifestAcquirer.getManifestFromUrl(mContentUrlSelector,
                                                                        encodeId,
                                                                        mStoragePath,
                                                                        mPlayableContent,
                                                                        typeToUseWithManifestCall,
                                                                        isLiveStream,
                                                                        mDrmScheme,
                                                                        mLifecycleProfiler,
                                                                        mContentSessionUUID,
                                                                        mVideoSpecification.getContentType());
        mProfiler.stop(ProfilerTags.BEGIN_GETMANIFEST);

        // The reset is needed for live streaming
        if (mVideoSpecification.isLiveStream()) {
            // Only live sessions restart the shared stopwatch here; end() stops it for live
            // sessions.
            mManifestAcquiryStopwatch.reset().start();
        }

        // The measured download time feeds both the malformed-manifest proxy (in nanoseconds) and
        // the refresh scheduler, which subtracts it from the next delay.
        final long manifestDurationInMilliSec = getManifestDurationStopwatch.elapsed(TimeUnit.MILLISECONDS);
        mMalformedManifestEventProxy.setLastSuccessfulManifestDownloadTimeNanos(TimeUnit.MILLISECONDS.toNanos(manifestDurationInMilliSec));

        // Each acquisition path, whether the first in begin(), the timed task or
        // refreshManifest(), passes through this check, which is how live refreshes chain
        // together.
        scheduleManifestRefreshIfNecessary(manifest, mVideoSpecification.isLiveStream(), manifestDurationInMilliSec);

        return manifest;
    }

    /**
     * Builds the refreshable manifest on first acquisition, sets the player timeline origin,
     * reports manifest mismatches and format, then builds all models from it.
     */
    private void acquireManifestAndInitializeModels() throws ContentException {
        mManifest = RefreshableManifest.newManifest(acquireManifest(mVideoSpecification.isLiveStream()), mContentEventDispatcher);
        mLastManifestRefreshTimeInMillis = System.currentTimeMillis();
        // For example, an availability start of 1,000,000 ms and an acquisition at 1,060,000 ms
        // start the player timeline at 60,000 ms.
        mPlayerTimelineMillis = mLastManifestRefreshTimeInMillis - mManifest.getAvailabilityStartTimeMillis();

        reportManifestWarning(mVideoSpecification.isLiveStream(), mManifest.isDynamic());
        reportManifestFormat(mManifest.isPatternTemplateManifest());

        initializeModels();
    }

    /**
     * Cancels with interruption, so a refresh already running can be interrupted; if the lock is
     * busy the cancel is skipped and the pending future is left alone.
     */
    private void cancelFutureRefresh()
    {
        if (mRefreshTaskLock.tryLock()) {
            try {
                //cancel the current scheduled manifest download.
                if (mManifestRefreshFuture != null) {
                    DLog.devf("canceling manifest refresh task");
                    mManifestRefreshFuture.cancel(true);
                    mManifestRefreshFuture = null;
                }
            } finally {
                mRefreshTaskLock.unlock();
            }

        }
    }

    /**
     * Unlike the cancel and schedule helpers, this waits for the lock, so the reference is always
     * cleared before the refresh proceeds.
     */
    private void cleanRefreshTask()
    {
        mRefreshTaskLock.lock();
        try {
            mManifestRefreshFuture = null;
        } finally {
            mRefreshTaskLock.unlock();
        }
    }

    /**
     * Spools out {@link ContentException} in case of fatal error, and makes sure playback
     * stops.
     */
    private void handleContentException(@Nonnull final ContentException ex) throws ContentException
    {
        // Retriable errors are swallowed here, so begin() or refreshManifest() returns normally
        // with mIsRestarting set to true.
        final ErrorType type = handleContentExceptionErrorCodes(ex);
        if (type == ErrorType.FATAL_ERROR) {
            // Only fatal errors are recorded; getLastFatalError() returns the most recent one.
            mLastFatalError = ex; // All fatal errors captured
            postFatalError(ex);
            // end(true) runs before the rethrow, so callers see the exception only after the
            // session has been torn down and the dispatcher shut down.
            end(true);
            throw ex;
        }
    }

    /**
     * Builds the per-manifest state in a fixed order, because each step needs the previous one:
     * languages, stream selection, clamper, context, start fragments, accessor, ready-to-watch,
     * then protocol.
     */
    private void initializeModels() throws ContentException
    {
        mProfiler.start(ProfilerTags.BEGIN_INITIALIZEMODELS);

        if (mConfig.allowListingLanguagesAcrossAudioFormats()) {
            mAvailableAudioLanguages = mStreamSelector.getManifestAudioLanguagesAcrossAudioFormats(mManifest);
        } else {
            mAvailableAudioLanguages = mStreamSelector.getManifestAudioLanguages(mManifest,
                    mVideoSpecification.getAudioFormat());
        }


        // selectStreams() needs mManifest and reads mContext if it exists, so on a manual refresh
        // the previous context's media quality guides the new selection.
        mSelectedStreams = selectStreams();
        final StreamIndex videoStream = mSelectedStreams.getVideoStream();
        final StreamIndex audioStream = mSelectedStreams.getAudioStream();
        mCurrentAudioLanguage = audioStream.getLanguage();

        QualityLevelClamper clamper;

        // The heuristics' playback config, when present, configures the clamper; otherwise it is
        // built from the manifest alone.
        if (mHeuristics != null && mHeuristics.getHeuristicsPlaybackConfig() != null) {
            clamper = mClamperFactory.newServerConfigurableQualityLevelClamper(mManifest, mHeuristics.getHeuristicsPlaybackConfig());
        } else {
            clamper = mClamperFactory.newServerConfigurableQualityLevelClamper(mManifest);
        }

        mQoeEvaluator.setClamper(clamper);
        // The context is given only the resolutions the filter allows for quality index 0 of the
        // selected video stream.
        VideoResolutionFilter filter = new VideoResolutionFilter(clamper, videoStream);
        mBandwidthStats = BandwidthStats.newInstance(mAppUid);

        // A new context is created on every call, so after a manual refresh the protocol, accessor
        // and ready-to-watch all receive the new context.
        mContext = ContentSessionContext.create(mPlayableContent,
                mVideoSpecification,
                mSessionType,
                mManifest,
                mAudioVideoUrls,
                mSelectedStreams,
                filter.getResolutions(0),
                mConfig,
                mHeuristics,
                mManifestAcquiryStopwatch,
                mLiveStreamingPlaybackConfig,
                mStoragePath,
                mNetworkHistoryManager,
                mLiveWindowDuration,
                mBandwidthStats,
                mContentUrlSelector,
                mPlaybackEventReporter,
                clamper,
                mPlayerBindState,
                mQoeEvaluator
        );

        // The requested start time is first snapped to the context's media time window, then to a
        // video stream boundary, so both streams index from the same instant.
        final long videoStartTimeInNanos = StreamingUtils.resolveTimeToVideoStreamBoundary(
            mContext.getState().resolveToMediaTimeWindowBoundary(mVideoSpecification.getStartTime().getTotalNanoSeconds(), mVideoSpecification.isLiveStream()), videoStream, audioStream);

        mVideoStartFragmentIndex = videoStream.getChunkIndexFromNanos(videoStartTimeInNanos);
        mAudioStartFragmentIndex = audioStream.getChunkIndexFromNanos(videoStartTimeInNanos);
        // The play position becomes the start time of the chosen video fragment, not the raw
        // requested time, so playback begins on a fragment boundary.
        mContext.getState().setPlayPositionInNanos(videoStream.getChunkTimeInNanos(mVideoStartFragmentIndex));

        // Consumption heads start at the start fragment of each stream, keyed by stream index.
        mContext.getState().updateConsumptionHead(videoStream.getIndex(), mVideoStartFragmentIndex);
        mContext.getState().updateConsumptionHead(audioStream.getIndex(), mAudioStartFragmentIndex);

        // After manifest acquisition the selector switches from the manifest policy installed in
        // begin() to the fragment policy used while downloading.
        mContentUrlSelector.setContentUrlSwitchingPolicy(mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForFragment());
        // On a manual refresh mIsActive is true, so the existing accessor is kept;
        // refreshManifest() stopped it and startDownloader() restarts it with the new context.
        if (!mIsActive) {
            mAccessor = mAccessorFactory.newContentAccessor(mContext, mContentUrlSelector);
        }
        mPerformanceMonitor.begin(mAccessor, mContext.getState(), videoStream);
        // Ready-to-watch is always rebuilt, because it is bound to the new context.
        mReadyToWatch = mReadyToWatchFactory.newReadyToWatch(mContext, mAccessor);

        // On first use a protocol is created; on a refresh the existing protocol is re-initialized
        // with the new objects and started at the end of the media time window.
        if (!mIsActive) {
            mProtocol = mSessionProtocolFactory.newPlaybackSessionProtocol(mContext, mAccessor, mReadyToWatch);
        } else {
            mProtocol.initialize(mContext, mAccessor, mReadyToWatch);
            mProtocol.start(new TimeSpan(mContext.getState().getMediaTimeWindowEndNanos()));
        }

        mProfiler.stop(ProfilerTags.BEGIN_INITIALIZEMODELS);

        // Posted last, so listeners receive a fully built context, protocol and current content
        // URL.
        mContentEventDispatcher.postEvent(new ContentEventSessionStarting(mContext, mProtocol, mContentUrlSelector.getCurrentContentUrl()));
    }

    private void postFatalError(@Nonnull ContentException exception)
    {
        // getConsumptionId() reads the selector, so this throws IllegalStateException if called
        // before begin() has created mContentUrlSelector.
        mContentEventDispatcher.postEvent(new FatalContentEventError(mPlayableContent, mSessionType, exception, getConsumptionId()));
    }

    /**
     * Advances the player timeline by wall-clock time since the last refresh; for example, 60,000
     * ms plus a refresh 2,000 ms later yields 62,000 ms.
     */
    private void postManifestRefreshEvent()
    {
        final long currentTimeMillis = System.currentTimeMillis();
        mPlayerTimelineMillis += currentTimeMillis - mLastManifestRefreshTimeInMillis;
        mContentEventDispatcher.postEvent(new ManifestRefreshEvent(mContext.getContent(), mContext.getSessionType(),
                TimeSpan.fromMilliseconds(mPlayerTimelineMillis)));
        mLastManifestRefreshTimeInMillis = currentTimeMillis;
    }

    /**
     * Keeps a pending refresh that fires no later than requested; otherwise it cancels that one
     * and schedules a new one. For example, with 300 ms left, a request for 1000 ms is dropped,
     * while a request for 200 ms replaces it.
     */
    private boolean scheduleManifestRefresh(final long delayInMillis) {
        boolean taskRescheduled = false;
        if (mRefreshTaskLock.tryLock()) {
            try {
                // The empty branch is deliberate: an earlier or equal refresh already exists, and
                // returning false signals that nothing new was scheduled.
                if (mManifestRefreshFuture != null && !mManifestRefreshFuture.isDone()
                        && mManifestRefreshFuture.getDelay(TimeUnit.MILLISECONDS) <= delayInMillis) {
                    //scheduled refresh with the same or shorter window is present, so no need for a new one
                } else if ((mManifestRefreshFuture != null && !mManifestRefreshFuture.isDone())
                        ? mManifestRefreshFuture.cancel(true) : true) {
                    // A pending future that cannot be cancelled (for example one already finished)
                    // makes the branch condition false, so nothing is scheduled.
                    DLog.logf("scheduling a new manifest refresh task, delayInMillis: %d", delayInMillis);
                    mManifestRefreshFuture = mRefreshManifestExecutorService.schedule(mRefreshManifestRunnable,
                            delayInMillis, TimeUnit.MILLISECONDS);
                    taskRescheduled = true;
                }
            } catch (RejectedExecutionException ex) {
                // After end() shuts the executor down, scheduling is rejected and only logged,
                // leaving the method to return false.
                DLog.warnf("scheduling a task on a halted executor, message: %s", ex.getMessage());
            } finally {
                mRefreshTaskLock.unlock();
            }
        }
        return taskRescheduled;
    }

    /**
     * Reports Manifest format(pattern template manifest...) to metric, event and logcat
     *
     * @param manifestFormat : whether the manifest is a pattern template manifest
     */
    private void reportManifestFormat(final Boolean manifestFormat) {
        // With the defaults (reporting on, per-refresh reporting off), the format is reported at
        // most once per session because mReportedManifestFormat gates later calls.
        if (mRefreshableManifestConfig.isManifestFormatReportingEnabled() &&
                (mRefreshableManifestConfig.isManifestFormatReportingEnabledForEachManifestRefresh()
                        || !mReportedManifestFormat)) {
            final String manifestFormatInfo = String.format("isPatternTemplateManifest: %s", manifestFormat);
            mPlaybackEventReporter.reportMetric(QOSEventName.PlaybackSession.toString(), "PatternTemplateManifest", null,
                    manifestFormatInfo, null);
            mContentEventDispatcher.postEvent(new AloysiusDiagnosticEvent("PatternTemplateManifest", manifestFormatInfo,
                    AloysiusDiagnosticsState.Discrete));
            mReportedManifestFormat = true;
        }
    }

    /**
     * If mismatch between manifest type and video specification, report Warning
     *
     * @param isLive : whether video specification is live streaming
     * @param isDynamic : whether manifest is dynamic
     */
    private void reportManifestWarning(boolean isLive, Boolean isDynamic) {
        // isDynamic is null when the manifest doesn't carry the flag
        if (isDynamic != null && (!isLive || !isDynamic) && (isLive || isDynamic)) {
            final String warningMessage = String.format("Warning! Video Spec isLive = %s, Manifest isDynamic = %s. This may not be a"
                    + " fatal", isLive, isDynamic);
            DLog.errorf(warningMessage);
            mPlaybackEventReporter.reportError("manifest_error", warningMessage, "");
            mContentEventDispatcher.postEvent(new AloysiusDiagnosticEvent("Manifest-VideoSpec-Discrepancy", warningMessage,
                    AloysiusDiagnosticsState.Discrete));

        }
    }
    /**
     * Cancel {@link #mManifestRefreshFuture} and schedule a new one.
     *
     * @param delayInMillis
     *            - delay before the refresh
     */
    private void rescheduleManifestRefresh(final long delayInMillis) {
        // Cancelling first makes the new delay win even over an earlier pending refresh, which
        // scheduleManifestRefresh() alone would keep, unless either lock attempt fails.
        cancelFutureRefresh();
        scheduleManifestRefresh(delayInMillis);
    }

    private void scheduleManifestRefreshIfNecessary(final Manifest manifest, final boolean isLiveStream,
            final long manifestDownloadDurationInMilliSec) {

        // For example, a 2000 ms period with a threshold above it and a 300 ms download gives a
        // 1700 ms delay; a 2500 ms download gives 0; a period of 0 or at the threshold schedules
        // nothing.
        final long minimumUpdatePeriodInMillis = manifest.getMinimumUpdatePeriod().getTotalMilliseconds();
        long minUpdatePeriodThresholdInMillis = mConfig.getMinUpdatePeriodToEnableManifestRefreshThresholdMillis();

        // Only live manifests with a positive minimum update period below the configured threshold are refreshed.
        if (isLiveStream && (minimumUpdatePeriodInMillis > 0) && (minimumUpdatePeriodInMillis < minUpdatePeriodThresholdInMillis)) {
            // Schedule by the minimum update period, discounted by the time it took to download the manifest.
            final long manifestRefreshDelayInMilliSec = Math.max(0L, minimumUpdatePeriodInMillis - manifestDownloadDurationInMilliSec);

            scheduleManifestRefresh(manifestRefreshDelayInMilliSec);
        }

    }

    private StreamSelections selectStreams() throws ContentException
    {
        // Heuristics are optional, so a null config falls through to the static selection mode.
        final HeuristicsPlaybackConfig heuristicsPlaybackConfig = mHeuristics != null
                ? mHeuristics.getHeuristicsPlaybackConfig()
                : null;

        // Network-history-based audio selection enabled in the heuristics config overrides the
        // statically configured start audio bitrate mode.
        if (heuristicsPlaybackConfig != null &&
                heuristicsPlaybackConfig.isNetworkHistoryBasedAudioAdaptationSetSelectionEnabled()) {
            mStartAudioBitrateSelectionMode = StartAudioBitrateSelectionMode.NETWORK_HISTORY_BASED;
        } else {
            mStartAudioBitrateSelectionMode = mConfig.getStartAudioBitrateSelectionMode();
        }

        // Only the first content URL is examined, so this expects at least one content URL.
        final boolean isXrayAudio = ContentUrl.isDashUrl(mAudioVideoUrls.getContentUrls().get(0));
        // Before a context exists the specification's media quality is used; after that the live
        // context state wins, so setMediaQuality() affects later reselections.
        final MediaQuality mediaQuality = mContext != null
            ? mContext.getState().getMediaQuality()
            : mVideoSpecification.getMediaQuality();
        // The language comes from client preferences when configured, otherwise from the video
        // specification.
        final String audioLanguage = getAudioLanguageBasedOnClientPreference();

        return mStreamSelector.selectStreams(isXrayAudio, mManifest, mSessionType,
                mVideoSpecification.getAudioFormat(), audioLanguage, mVideoSpecification.getAudioTrackIds(),
                mVideoSpecification.getPrimaryAudioTrackId(), mNetworkHistoryManager, mHeuristics,
                mStartAudioBitrateSelectionMode, mStoragePath, mAudioVideoUrls.getEncodeId(), mPlayableContent, mediaQuality);
    }

    private void setProtectionHeader() throws ContentException
    {
        // Unencrypted manifests skip all protection header work and post no metadata event.
        if (mManifest.isEncrypted()) {
            ProtectionHeader videoProtectionHeader = null;
            ProtectionHeader audioProtectionHeader = null;
            // Live sessions fetch the video and audio PSSH from their start fragments in parallel
            // on the refresh executor, then wait for both.
            if (mVideoSpecification.isLiveStream()) {
                mProfiler.start(ProfilerTags.DOWNLOAD_LIVE_PSSH_FRAGMENT);

                try {
                    Future<ProtectionHeader> futureVideoHeader = mRefreshManifestExecutorService.submit(new Callable<ProtectionHeader>() {
                        @Override public ProtectionHeader call() throws Exception {
                            return mPsshVideoFragmentAcquirer.getProtectionHeaderFromFragment(mVideoStartFragmentIndex,
                                                                                               mContentUrlSelector,
                                                                                               mContext,
                                                                                               true,
                                                                                               mContentSessionUUID);
                        }
                    });
                    Future<ProtectionHeader> futureAudioHeader = mRefreshManifestExecutorService.submit(new Callable<ProtectionHeader>() {
                        @Override public ProtectionHeader call() throws Exception {
                            return mPsshAudioFragmentAcquirer.getProtectionHeaderFromFragment(mAudioStartFragmentIndex,
                                                                                               mContentUrlSelector,
                                                                                               mContext,
                                                                                               false,
                                                                                               mContentSessionUUID);
                        }
                    });

                    videoProtectionHeader = futureVideoHeader.get();
                    audioProtectionHeader = futureAudioHeader.get();

                    // If the video fragment yields no header, the manifest's payload is used for
                    // both video and audio, replacing any audio header fetched above.
                    if (videoProtectionHeader == null) {
                        videoProtectionHeader = StreamingUtils.getPsshPayloadFromManifest(mManifest);
                        audioProtectionHeader = videoProtectionHeader;
                    }

                    if (videoProtectionHeader == null) {
                        throw new ContentException(ContentException.ContentError.CANNOT_GET_PROTECTION_HEADER, "ERROR getting live content videoprotection header");
                    }
                } catch (InterruptedException | ExecutionException ex) {
                    final Throwable cause = ex.getCause();
                    if (cause instanceof ContentException) {
                        throw (ContentException) ex.getCause();
                    }
                    throw new ContentException(ContentException.ContentError.UNKNOWN_ERROR,
                            cause != null ? cause.getMessage() : ex.getMessage());
                } catch (RejectedExecutionException ex) {
                    DLog.warnf("scheduling a task on a halted executor, message: %s", ex.getMessage());
                    // Rejection after shutdown means end() is running or done, so the method
                    // returns without a header; before shutdown it is treated as an error.
                    if (!mIsShutdown) {
                        DLog.exceptionf(ex, "executor thrown a RejectedExecutionException and the class is not terminated, current states: shutdown=%b, cancelled=%b, active=%b",
                                mIsShutdown, mIsCancelled, mIsActive);
                        throw new ContentException(ContentException.ContentError.UNKNOWN_ERROR, ex);
                    } else {
                        return;
                    }
                }
                mProfiler.stop(ProfilerTags.DOWNLOAD_LIVE_PSSH_FRAGMENT);
            } else {
                // VOD takes the PSSH from the manifest unless configured to read it from the init
                // fragment; in the init-fragment case the audio header stays null.
                if (!mConfig.shouldFetchVodPsshFromInitFragment()) {
                    videoProtectionHeader = StreamingUtils.getPsshPayloadFromManifest(mManifest);
                    audioProtectionHeader = videoProtectionHeader;
                }
                DLog.devf("vod manifest videoprotection header = %s", videoProtectionHeader);

                // Fall back to the protection header of the video init fragment
                if (videoProtectionHeader == null) {
                    DLog.devf("vod manifest videoprotection header = null so taking from init");
                    videoProtectionHeader =
                            mPsshVideoFragmentAcquirer.getProtectionHeaderFromFragment(-1, mVideoStartFragmentIndex, mContentUrlSelector, mContext, true, null);
                }

                // When enabled, the raw header is wrapped in a validating form before it is stored
                // in the context.
                if (mConfig.shouldValidateProtectionHeaderBeforeUsing()) {
                    videoProtectionHeader = ProtectionHeaderWithValidation.fromRawProtectionHeader(videoProtectionHeader);
                }
            }

            try {
                // An IOException while parsing the header is reported as CDN_ERROR, which is
                // classified as fatal.
                mContext.getState().setProtectionHeaderIfUnset(videoProtectionHeader, audioProtectionHeader);
            } catch (IOException ex) {
                throw new ContentException(ContentException.ContentError.CDN_ERROR, "Error parsing the PSSH: ", ex);
            }
            // Listeners receive the video header's Base64 data.
            mContentEventDispatcher.postEvent(new ContentMetadataAcquiredEvent(mContext.getContent(),
                                                                               mContext.getSessionType(),
                                                                               videoProtectionHeader.getBase64EncodedData()));
        }
    }

    /**
     * Validation is only for live sessions; initialize() calls this after setting the URLs and the
     * specification it reads.
     */
    private boolean shouldValidateManifest(){
        // If the content urls are missing, then there is no chance to validate the correctness/consistency of the
        // manifest against
        return !mAudioVideoUrls.getContentUrls().isEmpty() && mVideoSpecification.isLiveStream();
    }

    /**
     * Starts the accessor with the current context and, where supported, bandwidth statistics; it
     * is called after every model initialization.
     */
    private void startDownloader() throws ContentException
    {
        mProfiler.start(ProfilerTags.BEGIN_STARTDOWNLOADER);

        mAccessor.start(mContext);

        if (BandwidthStats.isSupported()) {
            mBandwidthStats.start();
        }

        mProfiler.stop(ProfilerTags.BEGIN_STARTDOWNLOADER);
    }

    /**
     * Until the player binds to the context, pushes the live window end to the accessor once per
     * configured interval, so a LIVE_CACHE session keeps caching toward the live point.
     */
    private void startLiveCacheTicker() {
        final long tickerIntervalMillis = mConfig.getLiveCacheTickerInterval().getTotalMilliseconds();

        mLiveCacheExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The loop only exits on binding or on interruption; end() interrupts it through
                // shutdownNow() on the live cache executor.
                while (!mContext.getState().isBoundToPlayer()) {
                    try {
                        mAccessor.notifyLivePointUpdated(mContext.getState().getMediaTimeWindowEndNanos());
                        Thread.sleep(tickerIntervalMillis);
                    } catch (InterruptedException ex) {
                        DLog.warnf("LiveCache ticker interrupted: %s", ex);
                        return;
                    }
                }
            }
        });
    }


    /**
     * Must be called before begin(); it is not synchronized and only stores inputs, and the
     * validator is decided last because shouldValidateManifest() reads the fields set above.
     */
    public void initialize(final VideoSpecification videoSpecification, final ContentSessionType sessionType, final AudioVideoUrls audioVideoUrls,
            final File storagePath, @Nonnull final DrmScheme drmScheme, @Nullable final String contentUrlSetId)
    {
        mVideoSpecification = videoSpecification;
        mStoragePath = storagePath;
        mSessionType = sessionType;
        mAudioVideoUrls = audioVideoUrls;
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
        mContentUrlSetId = contentUrlSetId;
        this.mRefresableManifestValidator =
            shouldValidateManifest() ? new RefreshableManifestValidator(mPlaybackEventReporter, mContentEventDispatcher, mVideoSpecification) : null;
    }

    @Override
    public void begin() throws MediaException
    {
        synchronized (mStartStopMutex) {
            // begin() does its work only once: an active session is not restarted, and a session
            // that has ended cannot begin again.
            if (!mIsCancelled && !mIsActive) {
                mProfiler.start(ProfilerTags.BEGIN);

                mProfiler.start(ProfilerTags.BEGIN_LOADLIBRARIES);
                // A library loading failure is thrown before the try block, so it skips
                // handleContentException(), posts no fatal event and does not call end().
                if(!mLibraryLoader.waitForInitialization()){
                    throw new ContentException(
                            ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                            "Failed to load the playback native libraries!");
                }
                mProfiler.stop(ProfilerTags.BEGIN_LOADLIBRARIES);

                // Start translating events before any session events are posted
                mEventTranslator.begin();
                // Started with the translator, before any manifest is fetched, so
                // malformed-manifest events from the first download are seen.
                mMalformedManifestEventProxy.begin();

                // Create a selector and initialize it with some urls for manifest acquiring
                try {
                    // A missing URL set fails with NullPointerException, which the
                    // ContentException handler below does not catch.
                    Preconditions.checkNotNull(mAudioVideoUrls, "cannot have a null AudioVideoUrls.");
                    mContentUrlSelector = mContentUrlSelectorFactory.newContentUrlSelector(
                            mAudioVideoUrls, mContentEventDispatcher, mVideoSpecification.isLiveStream(), mContentUrlSetId);
                    // Manifest downloads use the manifest switching policy; initializeModels()
                    // later replaces it with the fragment policy.
                    mContentUrlSelector.setContentUrlSwitchingPolicy(mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForManifest());

                    DLog.logf("Starting ContentSession for %s using url %s, session type %s",
                            mVideoSpecification, mContentUrlSelector.getCurrentContentUrl(), mSessionType);

                    // The evaluator starts before the first manifest request, using the same
                    // selector the acquirer will use.
                    mQoeEvaluator.begin(mContentUrlSelector, mVideoSpecification, mHeuristics, mNetworkHistoryManager, mSessionType);

                    mPlayableContent = PlayableContent.newPlayableContent(mVideoSpecification);

                    if (mConfig.shouldUseManifestContentStore()) {
                        // The store is made writable and the manifest acquired before the store begins.
                        mScopedContentStore.setIsWritable(true);
                        acquireManifestAndInitializeModels();
                        mScopedContentStore.begin(mPlayableContent, mSessionType, mContentEventDispatcher, mContext);
                    } else {
                        // Otherwise the store begins before the manifest is acquired.
                        mScopedContentStore.begin(mPlayableContent, mSessionType, mContentEventDispatcher, mContext);
                        acquireManifestAndInitializeModels();
                    }
                    // The downloader starts before the protection header is set, because live PSSH
                    // fetching needs the context and start fragment indices built by the models.
                    startDownloader();

                    // This uses the context's effective session type, which may differ from the
                    // requested mSessionType.
                    if (mContext.getSessionType() == ContentSessionType.LIVE_CACHE) {
                        startLiveCacheTicker();
                    }

                    setProtectionHeader();

                    // This first refresh event carries the player timeline computed at initial
                    // acquisition.
                    mContentEventDispatcher.postEvent(new ManifestRefreshEvent(mContext.getContent(), mContext.getSessionType(),
                                        TimeSpan.fromMilliseconds(mPlayerTimelineMillis)));

                    // Set only after every step succeeds, so any exception leaves the session
                    // inactive.
                    mIsActive = true;
                } catch (ContentException ex) {
                    handleContentException(ex);
                } finally {
                    mProfiler.stop(ProfilerTags.BEGIN);
                }
            }
        }
    }

    @Override
    public void end(final boolean isFinal)
    {
        synchronized (mStartStopMutex) {
            DLog.devf("SmoothStreamingContentSession end method called");
            // Posted before the cancelled check, so every call to end() emits this event,
            // including repeated ones.
            mContentEventDispatcher.postEvent(new ContentEventSessionEnding(mPlayableContent, mSessionType));
            if (!mIsCancelled) {
                // The snapshot is taken before the accessor is stopped and disposed, which is why
                // the size and time getters still work after end() for non-live sessions.
                if (mAccessor != null && !mVideoSpecification.isLiveStream()) {
                    // Capture the stored content info from the downloader so it can still be returned
                    // after the accessor has been stopped and disposed.
                    mStoredContentInfo = new StoredContentInfo(mAccessor.getRemainingNeededSizeInBytes(), mAccessor.getTotalNeededSizeInBytes(),
                            new TimeSpan(mAccessor.getLastAvailableTimeInNanos()));
                }

                // The flags are set before teardown, so a concurrent isActive() already reports
                // false while resources are being released.
                mIsCancelled = true;
                mIsActive = false;

                mProfiler.start(ProfilerTags.END);
                mEventTranslator.end();
                mMalformedManifestEventProxy.end();
                mQoeEvaluator.end();
                mPerformanceMonitor.end();
                // Interrupts the live cache ticker so it stops pushing live points to an accessor
                // that is about to be stopped.
                mLiveCacheExecutor.shutdownNow();

                if (mAccessor != null) {
                    final int averageVideoBandwidthBps = mAccessor.getAverageVideoBandwidthBps();
                    ByteBuffer heuristicsState = null;
                    // Heuristics state is saved only for streaming sessions; a failure to read it
                    // is logged and saved as null.
                    if(ContentSessionType.isStreamingSession(mSessionType)) {
                        if(mHeuristics != null) {
                            try {
                                heuristicsState = mHeuristics.getState();
                            } catch(ContentException ex) {
                                DLog.errorf("Failed getting heuristics state with %s",ex.getMessage());
                            }
                        }
                    }
                    final long bandwidthAverage = mHeuristics != null
                        ? DataUnit.BYTES.toBits(mHeuristics.getBandwidthAverageBytesPerSecond())
                        : 0;
                    final long bandwidthStdDev = mHeuristics != null
                        ? DataUnit.BYTES.toBits(mHeuristics.getBandwidthStandardDeviationBytesPerSecond())
                        : 0;
                    // A non-positive average is stored as 1 bps; for example, a session that
                    // downloaded nothing records 1 instead of 0. Bandwidth mean and deviation are
                    // stored in bits, or 0 without heuristics.
                    mNetworkHistoryManager.setNetworkInfo(averageVideoBandwidthBps <= 0 ? 1 : averageVideoBandwidthBps,
                        heuristicsState, bandwidthAverage, bandwidthStdDev);
                    QALog.newQALog(QALog.QAEvent.HEURISTIC_NETWORK_INFO_SAVE)
                            .addMetric(QALog.QAMetric.BANDWIDTH, bandwidthAverage)
                            .addMetric(QALog.QAMetric.BANDWIDTH_STDEV, bandwidthStdDev).send();

                    mProfiler.start(ProfilerTags.END_STOPDOWNLOADER);
                    // The accessor is stopped before it is disposed; bandwidth statistics stop
                    // after it.
                    mAccessor.stop(isFinal);
                    mAccessor.dispose();

                    if (BandwidthStats.isSupported()) {
                        mBandwidthStats.stop();
                    }

                    mProfiler.stop(ProfilerTags.END_STOPDOWNLOADER);
                }
                try {
                    if(mPlayableContent != null) {
                        mScopedContentStore.end(mSessionType, mPlayableContent);
                    }
                } catch(ContentException e){
                    // ignored, the session is ending anyway
                }
                // Streaming sessions release their stored content; other session types keep it.
                if (ContentSessionType.isStreamingSession(mSessionType) && mPlayableContent != null) {
                    mProfiler.start(ProfilerTags.END_DELETECONTENT);
                    mScopedContentStore.releaseContent(mSessionType, mStoragePath, mPlayableContent);
                    mProfiler.stop(ProfilerTags.END_DELETECONTENT);
                }
                // Only a final end shuts the event dispatcher down, after this method's own
                // session-ending event was posted.
                if (isFinal) {
                    DLog.devf("Starting shut down of Content Management event dispatcher");
                    mContentEventDispatcher.shutdown();
                    DLog.devf("Finished shutting down the Content Management event dispatcher");
                }
                if (mManifest != null) {
                    mManifest.release();
                }
                // Only live sessions stop the acquisition stopwatch and cancel a pending refresh
                // here; shutting down the executor below covers the rest.
                if (mVideoSpecification.isLiveStream()) {
                    if (mManifestAcquiryStopwatch.isRunning()) {
                        mManifestAcquiryStopwatch.stop();
                    }

                    cancelFutureRefresh();
                }
                // After this, any further refresh scheduling is rejected and logged by
                // scheduleManifestRefresh().
                mRefreshManifestExecutorService.shutdownNow();
                mManifestAcquirer.shutdown();

                // Set last, after the executors stop, so a refresh task that was already running
                // sees it on its next run and stops.
                mIsShutdown = true;

                DLog.devf("SmoothStreamingContentSession end method is done");
                mProfiler.stop(ProfilerTags.END);
            }
        }
    }

    @Override
    public boolean isRestarting()
    {
        return mIsRestarting;
    }

    @Override
    public TimeSpan getLastAvailableTime()
    {
        // After end() the stored snapshot is returned, so this keeps working once the accessor is
        // disposed.
        Preconditions.checkState(mAccessor != null, "Must call begin() before getLastAvailableTime()!");

        return (mStoredContentInfo != null) ? mStoredContentInfo.getLastAvailableTime()
                                            : new TimeSpan(mAccessor.getLastAvailableTimeInNanos());
    }

    @Override
    @Nullable
    public ContentException getLastFatalError()
    {
        return mLastFatalError;
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long startTimeInNanos)
    {
        // Delegates to the accessor, which must exist; begin() creates it during model
        // initialization.
        Preconditions.checkState(mAccessor != null, "Must call begin() before isFullyDownloadedFrom()!");
        return mAccessor.isFullyDownloadedFromNanos(startTimeInNanos);
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long startTimeInNanos)
    {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getDownloadedTimeAfterPosition()!");
        return mAccessor.getDownloadedTimeAfterPositionInNanos(startTimeInNanos);
    }

    @Override
    public ContentSessionContext getContext()
    {
        // The context is replaced on each manual refresh, so callers should not keep an old
        // reference.
        Preconditions.checkState(mContext != null, "Must call begin() before getContext()!");

        return mContext;
    }

    @Override
    public boolean isActive() { return mIsActive; }

    @Override
    public boolean isEncryptedContent()
    {
        // Reads the manifest through the current context.
        Preconditions.checkState(mContext != null, "Must call begin() before isEncryptedContent()!");
        return mContext.getManifest().isEncrypted();
    }

    @Override
    public long getTotalNeededSizeInBytes()
    {
        // After end() for non-live sessions the snapshot value is returned instead of querying the
        // disposed accessor.
        Preconditions.checkState(mAccessor != null, "Must call begin() before getTotalNeededSizeInBytes()!");

        if (mStoredContentInfo != null) {
            return mStoredContentInfo.getTotalNeededSizeInBytes();
        } else {
            return mAccessor.getTotalNeededSizeInBytes();
        }

    }

    @Override
    public long getRemainingNeededSizeInBytes()
    {
        // Same snapshot rule as getTotalNeededSizeInBytes().
        Preconditions.checkState(mAccessor != null, "Must call begin() before getRemainingNeededSizeInBytes()!");

        if (mStoredContentInfo != null) {
            return mStoredContentInfo.getRemainingNeededSizeInBytes();
        } else {
            return mAccessor.getRemainingNeededSizeInBytes();
        }

    }

    @Override
    public PlaybackSessionProtocol getProtocol()
    {
        // Throws until begin() has created the protocol.
        Preconditions.checkState(mProtocol != null, "Must call begin() before getProtocol()!");
        return mProtocol;
    }

    @Override
    public ReadyToWatch getReadyToWatch()
    {
        Preconditions.checkState(mReadyToWatch != null, "Must call begin() before getReadyToWatch()!");
        return mReadyToWatch;
    }

    @Override
    public ContentManagementEventBus getEventDispatcher()
    {
        return mContentEventDispatcher;
    }

    @Override
    public void setMaxResolution(final VideoResolution.ResolutionBand band)
    {
        Preconditions.checkState(mContext != null, "Must call begin() before setMaxResolution()!");
        // Stored in the context state; the downloading side reads it from there.
        mContext.getState().setMaxResolution(band);
    }

    @Override
    public void setMediaQuality(final MediaQuality mediaQuality)
    {
        Preconditions.checkState(mContext != null, "Must call begin() before setMediaQuality()!");
        // Also read by selectStreams() when a context exists, so it influences later audio
        // reselections.
        mContext.getState().setMediaQuality(mediaQuality);
    }

    @Override
    public long getTimeWindowStartMillis() throws ContentException
    {
        // The precondition checks the accessor, but the value comes from the context state.
        Preconditions.checkState(mAccessor != null, "Must call begin() before getTimeWindowStartMillis()!");
        return mContext.getState().getEpochUTCTimeWindowStartMillis();
    }

    @Override
    public long getTimeWindowEndMillis() throws ContentException
    {
        // Checks every field that the context's window calculation depends on.
        Preconditions.checkState(mVideoSpecification != null && mManifest != null && mManifestAcquiryStopwatch != null
                && mContext != null, "Must call begin() before getTimeWindowEndMillis()!");
        return mContext.getState().getEpochUTCTimeWindowEndMillis();
    }

    @Override
    @Nonnull
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList()
    {
        // Available after initialize(), without begin().
        Preconditions.checkNotNull(mAudioVideoUrls, "AudioVideoUrls is null inside ContentSession");
        return mAudioVideoUrls.getAudioTrackMetadataList();
    }

    @Override
    public boolean shouldSwitchAudioAdaptationSet()
    {
        // Reruns stream selection against the current state and reports whether the first sorted
        // audio quality level's bitrate changed; for example, 128000 before and 96000 now returns
        // true.
        Preconditions.checkState(mSelectedStreams != null,
                "Must call begin() before shouldDownshiftAudioAdaptationSet()!");
        // All five conditions must hold: a streaming, non-live DASH session with switching enabled
        // and network-history audio selection; otherwise the answer is false.
        if (ContentSessionType.isStreamingSession(mSessionType)
            && !mVideoSpecification.isLiveStream()
            && ContentUrl.isDashUrl(mAudioVideoUrls.getContentUrls().get(0))
            && mConfig.isAudioAdaptationSetSwitchingEnabled()
            && (mStartAudioBitrateSelectionMode == StartAudioBitrateSelectionMode.NETWORK_HISTORY_BASED)) {
            StreamSelections selectedStreams;
            try {
                selectedStreams = selectStreams();
            } catch (ContentException ex) {
                DLog.exceptionf(ex,
                    "StreamSelector threw exception while detecting audio downshift, proceeding with playback");
                return false;
            }

            final int bitrateForOriginalStreamSelection =
                mSelectedStreams.getAudioStream().getSortedQualityLevels(0)[0].getBitrate();
            final int bitrateForFirstStreamSelection =
                selectedStreams.getAudioStream().getSortedQualityLevels(0)[0].getBitrate();
            if (bitrateForFirstStreamSelection != bitrateForOriginalStreamSelection) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void notifyPlayerBindStateChange(@Nonnull final PlayerBindState playerBindState)
    {
        // Stored for contexts built later and forwarded to the current one, which must already
        // exist.
        mPlayerBindState = Preconditions.checkNotNull(playerBindState, "playerBindState");
        mContext.notifyPlayerBindStateChanged(playerBindState);
    }

    @Override
    public void setListener(final ContentSessionEventListener listener)
    {
        // Events reach the listener through the translator once it has been started by begin().
        mEventTranslator.setListener(listener);
    }

    @Override
    public boolean secondaryDownloadsAllowed()
    {
        Preconditions.checkState(mAccessor != null, "Must call begin() before secondaryDownloadsAllowed()!");
        // Requires an accessor, which begin() creates.
        return mAccessor.secondaryDownloadsAllowed();
    }

    /**
     * Walks the available tracks in order and, for each one, checks every client preference; the
     * first match wins immediately. A default track's language is remembered while the walk
     * continues. For example, tracks [en default, fr] with preference [fr] return fr; with
     * preference [de] they return en.
     */
    @VisibleForTesting
    String getAudioLanguageBasedOnClientPreference() {
        final ArrayList<AudioTrackPreference> clientAudioTrackPreferences = mClientStreamPreferences.getAudioTrackPreferences();

        // Starts with the specification's language, which is returned unless preferences are
        // honored and a match or default track is found.
        String audioLanguage = mVideoSpecification.getAudioLanguage();

        if (mConfig.shouldHonorClientStreamPreference() && clientAudioTrackPreferences != null) {
            ImmutableList<AudioTrackMetadata> allAvailableAudioTracks = mAudioVideoUrls.getAudioTrackMetadataList();
            for (AudioTrackMetadata availableAudioTrack : allAvailableAudioTracks) {
                for (AudioTrackPreference clientTrackPreference : clientAudioTrackPreferences) {
                    final String clientPreferenceLangCode = clientTrackPreference.getLanguageCode();
                    if (clientPreferenceLangCode.equals(availableAudioTrack.getLanguageCode())) {
                        audioLanguage = IETFUtils.convertToStreamLanguageTag(clientPreferenceLangCode);
                        return audioLanguage;
                    }
                }

                // A later default track overwrites an earlier one, and a later preference match
                // overrides both.
                if (availableAudioTrack.getIsDefaultAudioTrack()) {
                    audioLanguage = IETFUtils.convertToStreamLanguageTag(availableAudioTrack.getLanguageCode());
                }
            }
        }

        return audioLanguage;
    }

    /**
     * @return Language of the selected audio stream.
     */
    @Nullable
    @Override
    public String getCurrentAudioLanguage() {
        // Returns the language of the audio stream chosen in initializeModels().
        Preconditions.checkState(mAccessor != null, "Must call begin() before getCurrentAudioLanguage()!");

        return mCurrentAudioLanguage;
    }

    /**
     * @return A list of audio languages available for this specified content.
     */
    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguages() {
        Preconditions.checkState(mAccessor != null, "Must call begin() before getAvailableAudioLanguages()!");

        // May be whatever the stream selector returned for the manifest; it is not copied here.
        return mAvailableAudioLanguages;
    }

    @Nullable
    @Override
    public String getAuditPingUrl(@Nonnull final String adAgencyId) {
        Preconditions.checkNotNull(adAgencyId, "adAgencyName");

        // Returns null before initialize() supplies the URLs.
        return mAudioVideoUrls != null ? mAudioVideoUrls.getAuditPingUrl(adAgencyId) : null;
    }

    /**
     * Grabs the default key id of the selected video stream.
     *
     * @return The video default key id or null if there isn't one.
     */
    @Nullable
    @Override
    public byte[] getVideoDefaultKeyId()
    {
        Preconditions.checkState(mSelectedStreams != null, "Must call begin() before getVideoDefaultKeyId()!");
        // Reads the key from the stream selection made when the models were last initialized.
        return mSelectedStreams.getVideoStream().getDefaultKeyId();
    }

    /**
     * Grabs the default key id of the selected audio stream.
     *
     * @return The audio default key id or null if there isn't one.
     */
    @Nullable
    @Override
    public byte[] getAudioDefaultKeyId()
    {
        Preconditions.checkState(mSelectedStreams != null, "Must call begin() before getAudioDefaultKeyId()!");
        // As for video, this reflects the most recent stream selection.
        return mSelectedStreams.getAudioStream().getDefaultKeyId();
    }

    /**
     * @return The Base64 encoded video protection header, or null if none is set.
     * @throws ContentException
     *             In case of error in retrieving the header
     */
    @Override
    public String getEncodedEncryptionHeader() throws ContentException
    {
        Preconditions.checkState(mContext != null, "Must call begin() before getEncodedEncryptionHeader()!");

        // Reads the header stored by setProtectionHeader(); it is null for unencrypted content or
        // before a header is set.
        final ProtectionHeader protectionHeader = mContext.getState().getVideoProtectionHeader();
        return protectionHeader == null ? null : protectionHeader.getBase64EncodedData();
    }

    /**
     * Rebuilds an active session from a freshly acquired manifest. The protocol and accessor are
     * stopped, the manifest is refreshed, models are rebuilt (reusing the accessor and protocol
     * because the session is still active), and the downloader and protection header are set up
     * again.
     */
    @Override
    public void refreshManifest() throws MediaException
    {
        synchronized (mStartStopMutex) {
            if (!mIsCancelled && mIsActive) {
                try {
                    mProfiler.start(ProfilerTags.REFRESH_MANIFEST);
                    mProtocol.stop();
                    mAccessor.stop(true);
                    // The manifest policy goes back in for this download; initializeModels()
                    // switches back to the fragment policy.
                    mContentUrlSelector.setContentUrlSwitchingPolicy(mContentUrlSwitchingPolicyFactory.newContentUrlSwitchingPolicyForManifest());

                    DLog.logf("Refreshing ContentSession for %s using url %s, session type %s", mVideoSpecification, mContentUrlSelector
                            .getCurrentContentUrl(), mSessionType);

                    // A timed refresh pending from before is cancelled; acquireManifest()
                    // schedules a new one for live content.
                    cancelFutureRefresh();
                    mManifest.refresh(acquireManifest(true), mRefresableManifestValidator, mContentUrlSelector.getCurrentContentUrl());
                    postManifestRefreshEvent();

                    initializeModels();
                    startDownloader();
                    setProtectionHeader();
                } catch (RefreshableManifestValidator.InvalidManifestRefreshOperationException ex) {
                    // A fatal validation error inside this synchronized block ends the session
                    // through end(true).
                    handleInvalidManifestRefreshOperationException(ex);
                } catch (ContentException ex) {
                    // Retriable errors leave the session stopped but not ended, with mIsRestarting
                    // set to true.
                    handleContentException(ex);
                } finally {
                    mProfiler.stop(ProfilerTags.REFRESH_MANIFEST);
                }
            }
        }
    }

    @Override
    public void setWANStreamingStatus(final boolean status) {
        Preconditions.checkState(mContext != null, "Must call begin() before setWANStreamingStatus()!");
        // Stored in the context state only.
        mContext.getState().setWANStreamingStatus(status);
    }

    @Override
    public void setPlaybackPerformanceReport(PlaybackPerformanceReport playbackPerformanceReport) {
        Preconditions.checkState(mContext != null, "Must call begin() before setPlaybackPerformanceReport()!");
        // Goes to the performance monitor, which begin() started on the accessor and context
        // state.
        mPerformanceMonitor.setPlaybackPerformanceReport(playbackPerformanceReport);
    }

    @Override
    public void setPlaybackRestrictedToBufferedContent(final boolean allowed)
    {

        Preconditions.checkState(mContext != null && mAccessor != null,
                                 "Must call begin() before setPlaybackRestrictedToBufferedContent()!");
        mContext.getState().setRestrictPlaybackToBufferedContent(allowed);
        // The accessor is told the context changed, so it reacts to the new restriction.
        mAccessor.onContentContextChanged();
    }

    @Nullable
    @Override
    public String getConsumptionId() {
        // The session id of the current content URL, which changes if the selector switches URLs.
        return getContentUrlSelector().getCurrentContentUrl().getSessionId();
    }

    @Override
    @Nonnull
    public ContentUrlSelector getContentUrlSelector() {
        Preconditions.checkState(mContentUrlSelector != null, "Must call begin() before getContentUrlSelector()!");
        return mContentUrlSelector;
    }

    @Nullable
    @Override
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    @Nullable
    @Override
    public TimeShiftPolicy getTimeShiftPolicy() {

        // Combines the global player-control setting with the URL set's own pause and seek
        // permissions; returns null before initialize().
        return mAudioVideoUrls != null ?
            new TimeShiftPolicy(
                    TimeShiftPolicyConfig.getInstance().isPlayerControlEnabled(),
                    mAudioVideoUrls.isPlayPauseControlEnabled(),
                    mAudioVideoUrls.isSeekBackwardEnabled(),
                    mAudioVideoUrls.isSeekForwardEnabled()) : null;
    }

    @Override
    @Nonnull
    public AudioFormat getCurrentAudioFormat() {
        // The check is on the manifest, but the value comes from mSelectedStreams, which
        // initializeModels() sets right after the manifest.
        Preconditions.checkState(mManifest != null, "Must call begin() before getAudioFormatList()!");

        final StreamIndex selectedAudioStream = mSelectedStreams.getAudioStream();
        return mSelectedStreams.getSelectedAudioQualityLevelForStreamIndex(selectedAudioStream)
                .getAudioFormat();
    }

    @Override
    @Nonnull
    public ImmutableSet<AudioFormat> getAudioFormatSet() {
        Preconditions.checkState(mManifest != null, "Must call begin() before getAudioFormatList()!");

        // Formats are listed across all supported audio streams up to AudioFormat.MAX for the
        // specification's language, not only the selected stream.
        return AudioTrackUtils.getAvailableAudioFormats(mStreamSelector.getSupportedAudioStreams(mManifest, AudioFormat.MAX,
                mVideoSpecification.getAudioLanguage()));
    }

    @Nonnull
    @Override
    public ManifestCapturerInterface getManifestCapturer() {
        return mManifestCapturer;
    }

    @Override
    public boolean verifyAudioCachedContent(final long currentPositionNanos) {
        // Only the starting audio quality level is checked, for the fragment that covers the given
        // position.
        Preconditions.checkState(mIsActive, "Must call begin() before verifying cached content");

        final StreamIndex audioStreamIndex = mSelectedStreams.getAudioStream();
        final int fragmentIndex = audioStreamIndex.getChunkIndexFromNanos(currentPositionNanos);
        final SmoothStreamingURI fragmentUri = new SmoothStreamingURI(audioStreamIndex, mSelectedStreams.getStartAudioQualityLevel(),
                                                                      fragmentIndex);

        return mScopedContentStore.isFragmentAvailable(mContext, fragmentUri);
    }

    /**
     * Result of classifying a ContentException: FATAL ends the session, RETRIABLE marks it as
     * restarting.
     */
    private enum ErrorType
    {
        FATAL_ERROR, RETRIABLE_ERROR
    }

    /**
     * Immutable snapshot taken in end() for non-live sessions so the size and time getters can
     * answer after the accessor is disposed.
     */
    private static class StoredContentInfo
    {
        private final long mRemainingNeededSizeInBytes;
        private final long mTotalNeededSizeInBytes;
        private final TimeSpan mLastAvailableTime;

        public StoredContentInfo(final long remainingNeededSizeInBytes, final long totalNeededSizeInBytes, @Nonnull final TimeSpan lastAvailableTime)
        {
            mRemainingNeededSizeInBytes = remainingNeededSizeInBytes;
            mTotalNeededSizeInBytes = totalNeededSizeInBytes;
            mLastAvailableTime = lastAvailableTime;
        }

        public TimeSpan getLastAvailableTime()
        {
            return mLastAvailableTime;
        }

        public long getRemainingNeededSizeInBytes()
        {
            return mRemainingNeededSizeInBytes;
        }

        public long getTotalNeededSizeInBytes()
        {
            return mTotalNeededSizeInBytes;
        }
    }

    /**
     * Profiler tag names share the "ContentSession" prefix; begin and end sub-steps are nested
     * under their parent tags.
     */
    private static class ProfilerTags
    {
        private static final String CLASS_PREFIX = "ContentSession";

        public static final String BEGIN_LOADLIBRARIES = CLASS_PREFIX + ".begin.loadLibraries";
        public static final String BEGIN_GETMANIFEST = CLASS_PREFIX + ".begin.getManifest";
        public static final String BEGIN_STARTDOWNLOADER = CLASS_PREFIX + ".begin.startDownloader";
        public static final String BEGIN_INITIALIZEMODELS = CLASS_PREFIX + ".begin.initializeModels";
        public static final String BEGIN = CLASS_PREFIX + ".begin";
        public static final String END_STOPDOWNLOADER = CLASS_PREFIX + ".end.stopDownloader";
        public static final String END_DELETECONTENT = CLASS_PREFIX + ".end.deleteContent";
        public static final String END = CLASS_PREFIX + ".end";
        public static final String REFRESH_MANIFEST = CLASS_PREFIX + ".refreshManifest";
        public static final String DOWNLOAD_LIVE_PSSH_FRAGMENT = CLASS_PREFIX + ".downloadLivePsshFragment";
    }

    /**
     * Remote-configurable settings for live manifest refresh retry and manifest-format reporting,
     * exposed as a single lazily created instance.
     */
    public static class RefreshableManifestConfig extends MediaConfigBase
    {

        // Delay before retrying a manifest refresh after a non fatal error.
        private final ConfigurationValue<Long> mRetriableTaskDelayInMillis = newLongConfigValue(
                "playback.refreshablemanifest.retryTaskDelayInMillis", 1000L);
        // Whether fatal manifest validation errors are treated as retriable.
        private final ConfigurationValue<Boolean> mSuppressManifestValidationFatalErrors = newBooleanConfigValue(
                "playback.refreshablemanifest.suppressManifestValidationFatalErrors", false);
        /**
         * On by default, so the manifest format is reported at least once per session unless
         * turned off.
         */
        private final ConfigurationValue<Boolean> mEnableManifestFormatReporting = newBooleanConfigValue(
                "playback_shouldLimitManifestFormatReporting", true);
        /**
         * Off by default, which limits format reporting to the first report in a session.
         */
        private final ConfigurationValue<Boolean> mEnableManifestFormatReportingForEachManifestRefresh = newBooleanConfigValue(
                "playback_enableManifestFormatReportingForEachManifestRefresh", false);

        /**
         * The holder class is initialized on first access, and JVM class initialization makes the
         * single instance creation thread-safe.
         */
        public static RefreshableManifestConfig getInstance() { return InstanceHolder.INSTANCE; }

        private RefreshableManifestConfig()
        {

        }

        /**
         * time interval between attempts to a non fatal refresh errors.
         */
        public Long getRetriableTaskDelayInMillis()
        {
            // Used by the refresh task when no manifest exists yet and after non-fatal validation
            // errors.
            return mRetriableTaskDelayInMillis.getValue();
        }

        /**
         * @return whether we report the format of manifests
         */
        public boolean isManifestFormatReportingEnabled() {
            return mEnableManifestFormatReporting.getValue();
        }

        /**
         * @return whether we report the format of manifests for each manifest refresh
         */
        public boolean isManifestFormatReportingEnabledForEachManifestRefresh() {
            return mEnableManifestFormatReportingForEachManifestRefresh.getValue();
        }
        /**
         * @return return whether we ignore the Manifest Validation errors.
         */
        public boolean suppressManifestValidationFatalErrors() {
            // When true, fatal validation errors are retried after the retry delay instead of
            // ending the session.
            return mSuppressManifestValidationFatalErrors.getValue();
        }
        private static final class InstanceHolder
        {
            private static final RefreshableManifestConfig INSTANCE = new RefreshableManifestConfig();
        }
    }
}
