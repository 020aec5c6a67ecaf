/*
 * Drives user downloads through their lifecycle. Caller requests (queue, delete, retry, change
 * quality, pause, enable) and callbacks from a DownloadExecutor and from ContentSessions become
 * state changes, checked against ALLOWED_STATE_TRANSITIONS. Most changes reload the latest
 * persisted copy with getLatestVersion, build a new copy, write it to UserDownloadPersistence,
 * announce it through UserDownloadNotifier and then call refreshCurrentTask. Mutable state is
 * guarded by mExecutorLock, which public methods take and nested helpers take again on the same
 * thread. initialize must finish before most public calls; initializeWithMediaComponents later
 * creates the DownloadExecutor and lifts the pause taken at startup.
 */
package com.amazon.avod.userdownload.internal;

import android.content.Context;
import android.util.Pair;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionEventListener;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.download.DownloadExecutor;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadListenerInternal;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.fileio.ExternalStorageStatusChangeListener;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.readynow.ReportState;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.threading.ProfiledLock;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.DownloadVisibility;
import com.amazon.avod.userdownload.ErrorKPIMetricsTransitions;
import com.amazon.avod.userdownload.PauseToken;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.QueuedInSessionNotificationManager;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadMetadata;
import com.amazon.avod.userdownload.UserDownloadRequest;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.Cause;
import com.amazon.avod.userdownload.reporting.ChangeQualityCause;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.DrmRecordChangeType;
import com.amazon.avod.userdownload.reporting.EnableCause;
import com.amazon.avod.userdownload.reporting.InternalErrorCause;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.MakeActiveCause;
import com.amazon.avod.userdownload.reporting.MarkAsErroredCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.reporting.RedownloadCause;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.userdownload.reporting.RightsOperationCause;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.Throwables2;
import com.amazon.avod.util.TtlConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;
import javax.inject.Provider;

/**
 * The executor for user download jobs.
 * 
 * The data contained within this class is protected using its mExecutorLock.
 */
public class UserDownloadExecutor implements DownloadListenerInternal<UserDownloadJob> {
    /**
     * The starting position when downloading content.
     */
    private static final int START_POSITION = 0;
    
    /**
     * Tracks all allowed state transitions.
     */
    private static final ImmutableMultimap<UserDownloadState, UserDownloadState> ALLOWED_STATE_TRANSITIONS =
            new ImmutableMultimap.Builder<UserDownloadState, UserDownloadState>()
            .put(UserDownloadState.QUEUEING, UserDownloadState.QUEUED)
            .put(UserDownloadState.QUEUEING, UserDownloadState.WAITING)
            .put(UserDownloadState.QUEUEING, UserDownloadState.PAUSED)
            .put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETING)
            .put(UserDownloadState.DELETING, UserDownloadState.DELETED) // The only path for a download to be deleted from a deleting state
            .put(UserDownloadState.QUEUEING, UserDownloadState.DELETED)
            .put(UserDownloadState.QUEUED, UserDownloadState.DELETED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.DELETED)
            .put(UserDownloadState.ERROR, UserDownloadState.DELETED)
            .put(UserDownloadState.DOWNLOADED, UserDownloadState.DELETED)
            .put(UserDownloadState.DELETE_REQUESTED, UserDownloadState.DELETED)
            .put(UserDownloadState.PAUSED, UserDownloadState.DELETED)
            .put(UserDownloadState.WAITING, UserDownloadState.DELETED)
            .put(UserDownloadState.QUEUED, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.WAITING, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.PAUSED, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.ERROR, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.DOWNLOADED, UserDownloadState.DELETE_REQUESTED)
            .put(UserDownloadState.QUEUED, UserDownloadState.DOWNLOADING)
            .put(UserDownloadState.ERROR, UserDownloadState.DOWNLOADING)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.DOWNLOADED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.QUEUED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.PAUSED)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.ERROR)
            .put(UserDownloadState.DOWNLOADING, UserDownloadState.WAITING)
            .put(UserDownloadState.ERROR, UserDownloadState.QUEUED)
            .put(UserDownloadState.ERROR, UserDownloadState.PAUSED)
            .put(UserDownloadState.ERROR, UserDownloadState.WAITING)
            .put(UserDownloadState.DOWNLOADED, UserDownloadState.ERROR)
            .put(UserDownloadState.QUEUED, UserDownloadState.ERROR)
            .put(UserDownloadState.WAITING, UserDownloadState.ERROR)
            .put(UserDownloadState.PAUSED, UserDownloadState.ERROR)
            .put(UserDownloadState.QUEUED, UserDownloadState.PAUSED)
            .put(UserDownloadState.WAITING, UserDownloadState.PAUSED)
            .put(UserDownloadState.QUEUED, UserDownloadState.WAITING)
            .put(UserDownloadState.PAUSED, UserDownloadState.WAITING)
            .put(UserDownloadState.WAITING, UserDownloadState.QUEUED)
            .put(UserDownloadState.PAUSED, UserDownloadState.QUEUED)
            .build();
    
    /**
     * The error codes which can cause an errored --> errored transition reflexively.
     */
    private static final ImmutableSet<MediaErrorCode> ALLOWED_ERROR_CODE_OVERRIDES = ImmutableSet.<MediaErrorCode>builder()
            .add(StandardErrorCode.MEDIA_EJECTED)
            .add(ServiceErrorCode.DOWNLOAD_NOT_OWNED)
            .add(DownloadErrorCode.AV_MARKETPLACE_CHANGE)
            .build();
    
    /**
     * Maps from DownloadableState to UserDownloadState.
     */
    private static final ImmutableMap<DownloadableState, UserDownloadState> DOWNLOADABLE_STATE_TRANSITIONS = 
            Preconditions2.checkFullKeyMapping(DownloadableState.class,
                    ImmutableMap.<DownloadableState, UserDownloadState>builder()
                    .put(DownloadableState.NOT_DOWNLOADABLE, UserDownloadState.DELETING)
                    .put(DownloadableState.TOMBSTONED, UserDownloadState.DELETING)
                    .put(DownloadableState.DELETE_IMMEDIATELY, UserDownloadState.DELETING)
                    .put(DownloadableState.QUEUED, UserDownloadState.QUEUED)
                    .put(DownloadableState.ERRORED, UserDownloadState.ERROR)
                    .put(DownloadableState.COMPLETED, UserDownloadState.DOWNLOADED)
                    .put(DownloadableState.DELETED, UserDownloadState.DELETED)
                    .build());
    
    /**
     * Only checkInternalDownloadAvailabilityDuringInitialization reads this set. It lists the
     * states in which a ready-to-watch internal download is expected to have its files on disk.
     * ERROR and the deletion states are left out, so downloads in those states are never re-marked
     * FILE_MISSING at startup. Each of the five states has an entry to ERROR in
     * ALLOWED_STATE_TRANSITIONS, so the FILE_MISSING transition is accepted from any of them.
     */
    private static final ImmutableSet<UserDownloadState> WATCHABLE_DOWNLOAD_STATES =
            ImmutableSet.of(UserDownloadState.DOWNLOADED, UserDownloadState.QUEUED,
                    UserDownloadState.WAITING, UserDownloadState.PAUSED, UserDownloadState.DOWNLOADING);
    
    /**
     * All non-complete states that can be transitioned from based on download enabled flag and
     * pause status.
     */
    private static final ImmutableSet<UserDownloadState> IDLE_INCOMPLETE_STATES = UserDownloadState.IDLE_WORK_IN_PROGRESS_STATES;
    /**
     * attemptTransitionToIdleState only moves a download whose current state is in this set. Any
     * other state, such as DOWNLOADED, makes it return absent with nothing reported.
     * IDLE_INCOMPLETE_STATES above, in contrast, decides which states
     * updateIdleDownloadsBasedOnQueueStatus and deleteLocked treat as idle.
     */
    private static final ImmutableSet<UserDownloadState> IDLABLE_INCOMPLETE_STATES = UserDownloadState.WORK_NEEDED_STATES;

    /**
     * Set of errors that should trigger automatic retry when there is disk space available.
     */
    private static final ImmutableSet<MediaErrorCode> DISK_FULL_ERRORS = ImmutableSet.of(
                                                                                         StandardErrorCode.DISK_FULL,
                                                                                         DownloadErrorCode.DISK_FULL,
                                                                                         DownloadErrorCode.EXTERNAL_DISK_FULL,
                                                                                         DownloadErrorCode.INTERNAL_DISK_FULL);

    /** Set of errors that should skip the incrementing of the retry counter when it's set to ERROR state */
    private static final ImmutableSet<MediaErrorCode> RETRY_COUNTER_NOT_INCREMENTED = ImmutableSet.<MediaErrorCode>builder()
            .addAll(DISK_FULL_ERRORS)
            .add(StandardErrorCode.MEDIA_EJECTED)
            .add(DownloadErrorCode.NO_SERVER_ENTITLEMENTS)
            .build();

    /**
     * Latch indicating that initialization has completed for non-media components.
     */
    private final InitializationLatch mInitializationLatch =
            new InitializationLatch(this);

    /**
     * Latch indicating that initialization has completed for media components, which enables
     * background download operations via the DownloadExecutor.
     */
    final InitializationLatch mInitializationLatchMedia = new InitializationLatch(String.format("%s:%s",
            getClass().getSimpleName(), "Media"));

    /**
     * The lock on the executor.  Only one thread can run code within the executor at any given
     * time.
     */
    private final ProfiledLock mExecutorLock = new ProfiledLock(this, ProfiledLock.ThreadUsage.ANY);

    /**
     * Downloads awaiting deletion, mapped to the download that replaces them once deleted.
     */
    @GuardedBy("mExecutorLock")
    private final Map<UserDownload, UserDownload> mDownloadsPendingChange = Maps.newHashMap();
    
    /**
     * The DownloadExecutor which handles the jobs created by this class.
     */
    @GuardedBy("mExecutorLock")
    private DownloadExecutor<UserDownloadJob> mDownloadExecutor;

    /**
     * The database for UserDownloads.
     */
    @GuardedBy("mExecutorLock")
    private final UserDownloadPersistence mDownloadPersistance;
    
    /**
     * The user download notifier.
     */
    @GuardedBy("mExecutorLock")
    private final UserDownloadNotifier mDownloadNotifier;
    
    /**
     * Keeps track of whether a UserDownload is currently kept on disk and available to watch.
     */
    private final UserDownloadAvailabilityCache mUserDownloadAvailabilityCache;
    
    /**
     * Holds the logic for sharing downloads between users.
     */
    private final DownloadSharing mDownloadSharing;
    
    /**
     * Holds the logic for managing the user download queue.
     */
    @GuardedBy("mExecutorLock")
    private final DownloadQueueManager mDownloadQueueManager;
    
    /**
     * The entity for logging all download state transitions and executing necessary metric logs.
     */
    private final UserDownloadEventReporter mDownloadEventReporter;
    
    /**
     * Provides the user download destination.
     */
    @GuardedBy("mExecutorLock")
    private final DownloadLocationConfig mDownloadLocationConfig;
    
    /**
     * Bridge into media system which holds the validity of DRM licenses.
     */
    UserDownloadLicenseHelper mUserDownloadLicenseHelper;
    
    /**
     * Associates all currently acquired paused tokens with their cause.
     */
    @GuardedBy("mExecutorLock")
    private final PauseTokenVendor mPauseTokenVendor;
    
    /**
     * Used to store and access the status of enabled status for each app using download API.
     */
    private final DownloadEnabledStatus mDownloadEnabledStatus;
    
    /**
     * Config keys used for the download queue.
     */
    private final DownloadQueueConfig mConfig;
    
    /**
     * Reports the external storage status.
     */
    private final StorageHelper mStorageHelper;

    /**
     * Container class for device identity.
     */
    private final AndroidIdentity mIdentity;
    
    /**
     * Optional token pausing downloads while the external storage state is unknown.
     */
    @GuardedBy("mExecutorLock")
    private Optional<PauseToken> mStorageStateUnknownPauseToken = Optional.absent();
    
    /**
     * Optional token indicating the media system isn't fully initialized yet.
     */
    @GuardedBy("mExecutorLock")
    private Optional<PauseToken> mMediaSystemPauseToken = Optional.absent();
    
    /**
     * The ExecutorService to run methods to release rights.
     */
    @GuardedBy("mExecutorLock")
    private ExecutorService mReleaseRightsExecutor = ExecutorBuilder.newBuilderFor(this)
            .withFixedThreadPoolSize(1)
            .allowCoreThreadExpiry().build();
    
    /**
     * Primary ReadyNow module.
     */
    private final ReadyNowFacilitator mReadyNowFacilitator;
    
    /**
     * The manager for all UIDs within AIV.
     */
    private final AppUidManager mAppUidManager;

    /**
     * initialize passes this context to DownloadEnabledStatus and DownloadQueueManager, and retry
     * uses it to launch the forced sync request. It is set only in the constructor.
     */
    private Context mContext;

    /** Manages queueing notifications that appear when download is queued in session. */
    private final QueuedInSessionNotificationManager mQueuedInSessionNotificationManager;

    /**
     * Constructor for the executor.
     */
    UserDownloadExecutor(
            @Nonnull final UserDownloadPersistence downloadPersistance,
            @Nonnull final UserDownloadNotifier downloadNotifier,
            @Nonnull final UserDownloadAvailabilityCache userDownloadAvailabilityCache,
            @Nonnull final DownloadSharing downloadSharing,
            @Nonnull final DownloadQueueManager downloadQueueManager,
            @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
            @Nonnull final DownloadLocationConfig downloadLocationConfig,
            @Nonnull final PauseTokenVendor pauseTokenVendor,
            @Nonnull final DownloadEnabledStatus downloadEnabledStatus,
            @Nonnull final DownloadQueueConfig downloadQueueConfig,
            @Nonnull final StorageHelper storageHelper,
            @Nonnull final AndroidIdentity identity,
            @Nonnull final ReadyNowFacilitator readyNowFacilitator,
            @Nonnull final AppUidManager appUidManager,
            @Nonnull final Context context,
            @Nonnull final QueuedInSessionNotificationManager queuedInSessionNotificationManager) {
        // Every dependency is null-checked here, so a missing one fails at construction instead of
        // at first use. mDownloadExecutor and mUserDownloadLicenseHelper are not set by the
        // constructor; initializeWithMediaComponents assigns them later.
        mDownloadPersistance = Preconditions.checkNotNull(downloadPersistance, "downloadPersistance");
        mDownloadNotifier = Preconditions.checkNotNull(downloadNotifier, "downloadNotifier");
        mUserDownloadAvailabilityCache = Preconditions.checkNotNull(userDownloadAvailabilityCache, "userDownloadAvailabilityCache");
        mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
        mDownloadQueueManager = Preconditions.checkNotNull(downloadQueueManager, "downloadQueueManager");
        mDownloadEventReporter = Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mDownloadLocationConfig = Preconditions.checkNotNull(downloadLocationConfig, "downloadLocationConfig");
        mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");
        mDownloadEnabledStatus = Preconditions.checkNotNull(downloadEnabledStatus, "downloadEnabledStatus");
        mConfig = Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
        mAppUidManager = Preconditions.checkNotNull(appUidManager, "appUidManager");
        mContext = Preconditions.checkNotNull(context, "context");
        mQueuedInSessionNotificationManager = Preconditions.checkNotNull(queuedInSessionNotificationManager, "queuedInSessionNotificationManager");
    }

    /**
     * Attempts to transition the download state to the target state.
     * 
     * @param downloadToUpdate The download to update
     * @param targetState The state to attempt to transition the UserDownload to
     * @param mediaErrorCode The error code for the target state (should be empty except for for ERROR)
     * @return The transitioned download (not yet persisted), the unchanged latest version for a
     *         disallowed reflexive transition, or empty if the transition isn't allowed
     */
    @Nonnull
    private Optional<UserDownload> attemptStateTransition(@Nonnull final UserDownload downloadToUpdate,
                                                          @Nonnull final UserDownloadState targetState,
                                                          @Nonnull final Optional<MediaErrorCode> mediaErrorCode) {
        // All three arguments are required. An absent error code must be passed as
        // Optional.absent(), never as null.
        Preconditions.checkNotNull(downloadToUpdate, "downloadToUpdate");
        Preconditions.checkNotNull(targetState, "targetState");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");

        final boolean isTargetStateError = targetState == UserDownloadState.ERROR;
        // An error code must be present exactly when the target is ERROR. For example, ERROR with
        // FILE_MISSING passes, while QUEUED with any code, or ERROR with none, makes checkState
        // throw IllegalStateException before anything is read.
        Preconditions.checkState(isTargetStateError == mediaErrorCode.isPresent(),
                                 "%s transition must%s include explicit error code",
                                 isTargetStateError ? "Error state" : "Non-error state",
                                 isTargetStateError ? "" : " not");
        
        // Make sure that the reference we have has the most recent information available.
        Optional<UserDownload> latestVersion = getLatestVersion(downloadToUpdate);
        // A download that is no longer persisted cannot be transitioned. The attempt is reported
        // as ILLEGAL_STATE_TRANSITION, and callers treat the absent result as nothing to persist
        // or notify.
        if (!latestVersion.isPresent()) {
            DLog.warnf("DWNLD Cannot perform state transition from %s to %s for %s because it isn't in memory anymore",
                       downloadToUpdate.getState(), targetState, downloadToUpdate);
            mDownloadEventReporter.reportOperationWithCause(downloadToUpdate,
                                                            InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }

        // From here on every decision uses the persisted copy, not the caller's possibly stale
        // argument, so the existing state is the one actually stored.
        final UserDownload downloadTask = latestVersion.get();
        final UserDownloadState existingState = downloadTask.getState();
        
        // ERROR to ERROR is accepted only when the new code is listed in
        // ALLOWED_ERROR_CODE_OVERRIDES. For example, an errored download receiving MEDIA_EJECTED
        // is rewritten with that code, while one receiving DISK_FULL falls into the reflexive
        // branch below. orNull is reached with a present code here, because the ERROR target
        // already required one.
        final boolean isExplicitErrorCodeOverride = isTargetStateError
                && existingState == targetState
                && ALLOWED_ERROR_CODE_OVERRIDES.contains(mediaErrorCode.orNull());
        
        // Reflexive transitions are not performed; the latest version is returned unchanged
        if (existingState == targetState && !isExplicitErrorCodeOverride) {
            // The warning logs both the stored and the requested error code, when present, so a
            // rejected reflexive ERROR request shows which code was dropped.
            DLog.warnf("DWNLD Cannot perform reflexive state transition for %s (%s%s --> %s%s)",
                    downloadTask,
                    existingState,
                    downloadTask.getErrorCode().isPresent()
                            ? String.format(" (%s)", downloadTask.getErrorCode().get())
                            : "",
                    targetState,
                    mediaErrorCode.isPresent()
                            ? String.format(" (%s)", mediaErrorCode.get())
                            : "");
            // The caller receives a present Optional here. Callers such as
            // attemptStateTransitionAndPersistDownload and markWithErrorCode therefore still
            // persist and notify this unchanged copy and report success.
            return latestVersion;
        }

        // Legality is a lookup of the (existing, target) pair in the multimap. For example, QUEUED
        // to DOWNLOADING is listed and accepted, while DOWNLOADED to QUEUED is not listed and is
        // rejected unless it is the error-code override.
        final boolean allowed = ALLOWED_STATE_TRANSITIONS.containsEntry(existingState, targetState)
                || isExplicitErrorCodeOverride;
        // The weak check flags the illegal request. The explicit branch below reports it and
        // returns absent whenever execution continues past the check.
        Preconditions2.checkStateWeakly(allowed,
                                        "Cannot perform illegal state transition for %s from %s to %s",
                                        downloadTask, existingState, targetState);
        if (!allowed) {
            mDownloadEventReporter.reportOperationWithCause(downloadTask, InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }
        
        // The new version starts from the latest persisted copy, so fields written by other paths
        // since the caller took its snapshot are carried over.
        final UserDownload.Builder newDownloadBuilder = UserDownload.newBuilder(downloadTask)
                .setState(targetState);
        
        // Set or clear errorCode based on the target UserDownloadState
        if (targetState == UserDownloadState.ERROR) {
            // An ERROR target stores the given code, so the persisted code always matches the most
            // recent error.
            newDownloadBuilder.setPersistedErrorCode(mediaErrorCode);
        } else if (!UserDownloadState.WORK_NEEDED_STATES.contains(targetState)) {
            // Targets outside UserDownloadState.WORK_NEEDED_STATES get their persisted error code
            // cleared. Targets inside that set keep whatever code was stored before, which is how
            // a retried download can still show its last error.
            newDownloadBuilder.setPersistedErrorCode(Optional.<MediaErrorCode>absent());
        }

        // Explicitly set progress to complete if we get to the completed state.
        if (targetState == UserDownloadState.DOWNLOADED) {
            // Reaching DOWNLOADED forces the COMPLETED milestone at 100 percent, so a download
            // whose last progress update reported, say, 99.6 is stored as complete.
            newDownloadBuilder.updateProgress(ProgressMilestone.COMPLETED, 100f);
        }
        
        // Update errorKPI metrics if transitioning to error state
        if (targetState == UserDownloadState.ERROR && mediaErrorCode.isPresent()) {
            // The error KPI metrics take the new error together with the furthest milestone
            // reached before it, so the same code is counted against how far the download had got.
            newDownloadBuilder.setErrorKPIMetrics(ErrorKPIMetricsTransitions.processError(
                    downloadTask.getErrorKPIMetrics(),
                    downloadTask.getFurthestMilestone(),
                    mediaErrorCode.get()));
        }

        // Only errors outside RETRY_COUNTER_NOT_INCREMENTED stamp the current time and add one to
        // the consecutive retry count. For example, a download that hits DISK_FULL or
        // MEDIA_EJECTED three times keeps its retry count unchanged.
        if (targetState == UserDownloadState.ERROR && mediaErrorCode.isPresent()
                && !RETRY_COUNTER_NOT_INCREMENTED.contains(mediaErrorCode.get())) {
            newDownloadBuilder
                    .setLastRetryTimeMillis(Optional.of(System.currentTimeMillis()))
                    .incrementCurrentConsecutiveRetryAttempt();
        } else {
            // Every other transition, including exempt errors, clears the last retry time, so a
            // stale timestamp never survives into a non-error state.
            newDownloadBuilder
                    .setLastRetryTimeMillis(Optional.<Long>absent());
        }

        // Track the time actually spent downloading or in an inactive state such as PAUSED, WAITING, etc.
        if (existingState == UserDownloadState.DOWNLOADING) {
            // Leaving DOWNLOADING adds the time since the last activity to the active duration.
            // Entering DOWNLOADING from another state adds that gap to the inactive duration
            // instead. Both need a recorded last-execution timestamp, so the first transition of a
            // download adds nothing.
            if (downloadTask.getTimeToDownloadMetrics().getLastExecutionTimestampMs().isPresent()) {
                newDownloadBuilder.incrementExecutionActiveDurationFromLastTimeOfActivity();
            }
        } else if (targetState == UserDownloadState.DOWNLOADING &&
                downloadTask.getTimeToDownloadMetrics().getLastExecutionTimestampMs().isPresent()) {
                newDownloadBuilder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
        }

        // Start the download timer when leaving QUEUEING, stop it once the download completes.
        if (existingState == UserDownloadState.QUEUEING &&
                IDLE_INCOMPLETE_STATES.contains(targetState)) {
            // The download timer starts when a new download leaves QUEUEING for an idle incomplete
            // state. It is stopped only on the direct DOWNLOADING to DOWNLOADED transition, so the
            // measured time spans from queueing to completion.
            newDownloadBuilder.startDownloadTimer();

        } else if (existingState == UserDownloadState.DOWNLOADING && targetState == UserDownloadState.DOWNLOADED) {
            newDownloadBuilder.stopDownloadTimer();
        }
        // Tracking time spent deleting the download
        if (existingState == UserDownloadState.DELETING){
            // Deletion work is timed the same way as downloading: time spent in DELETING counts as
            // active, and the wait before entering DELETING counts as inactive.
            if (downloadTask.getTimeToDownloadMetrics().getLastExecutionTimestampMs().isPresent()) {
                newDownloadBuilder.incrementExecutionActiveDurationFromLastTimeOfActivity();
            }
        } else if (targetState == UserDownloadState.DELETING &&
                downloadTask.getTimeToDownloadMetrics().getLastExecutionTimestampMs().isPresent()) {
            newDownloadBuilder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
        }
        // Tracking the total time to delete the download
        if (targetState == UserDownloadState.DELETE_REQUESTED){
            // Requesting deletion resets the time-to-download metrics, so they now measure
            // deletion. A DOWNLOADED download restarts the timer at once; other states rely on the
            // timer started by the reset metrics, or none.
            newDownloadBuilder.resetTimeToDownloadMetrics();
            if (existingState == UserDownloadState.DOWNLOADED){
                newDownloadBuilder.startDownloadTimer();
            }
        } else if (targetState == UserDownloadState.DELETED){
            // Finish the timing for total time to delete state
            if (existingState == UserDownloadState.DELETING){
                // DELETING to DELETED stops the deletion timer. A direct jump to DELETED from any
                // other state only resets the metrics, because no deletion work was timed.
                newDownloadBuilder.stopDownloadTimer();
            } else {
                newDownloadBuilder.resetTimeToDownloadMetrics();
            }
        }

        // This built copy is what the event reporter compares against. The resets applied further
        // down only affect the returned copy.
        final UserDownload persistedDownloadTask = newDownloadBuilder.build();
        // mediaErrorCode is an Optional here, so the parenthesised part of the log shows the
        // Optional's own text rather than the bare code.
        final String detailedMessage = mediaErrorCode.isPresent()
                ? String.format("%s (%s)", targetState, mediaErrorCode)
                : targetState.toString();
        DLog.logf("DWNLD Transitioning download %s from state %s to %s", downloadTask, existingState, detailedMessage);
        // One QA event is sent for each accepted transition, carrying the old state, the new state
        // and the title id.
        QALog.newQALog(QALog.QAEvent.DOWNLOAD_STATE_TRANSITION)
            .addMetric(QALog.QAMetric.OLD_STATE, existingState)
            .addMetric(QALog.QAMetric.NEW_STATE, targetState)
            .addMetric(QALog.QAMetric.TITLE_ID, downloadTask.getAsin())
            .send();
        
        // The reporter gets the old version and the transitioned version before the metric resets
        // below. This way it still sees the finished download timing and the error KPI values that
        // are about to be cleared.
        mDownloadEventReporter.reportDownloadStateTransition(downloadTask, persistedDownloadTask);
        
        // Reset time to download metrics once the download first completes.
        final UserDownload.Builder persistedBuilder = UserDownload.newBuilder(persistedDownloadTask);
        // The time-to-download metrics are cleared only the first time a download completes, which
        // is when its furthest milestone was not yet COMPLETED.
        if (downloadTask.getFurthestMilestone() != ProgressMilestone.COMPLETED &&
                targetState == UserDownloadState.DOWNLOADED) {
            persistedBuilder.resetTimeToDownloadMetrics();
        }

        // Reset errorKPIMetrics at end of error session
        if (ErrorKPIMetricsTransitions.shouldEndErrorKPITracking(downloadTask, targetState)) {
            // ErrorKPIMetricsTransitions decides, from the old download and the target state,
            // whether an error session ended. If it did, the KPI counters restart empty.
            persistedBuilder.resetErrorKPIMetrics();
        }

        // The result is not persisted here. Each caller decides whether to update persistence,
        // notify, and refresh the current task.
        return Optional.of(persistedBuilder.build());
    }

    /**
     * Transitions without an error code, then persists and notifies the result. It returns false
     * only when attemptStateTransition returned absent. A reflexive request yields the unchanged
     * latest copy, which is still persisted and reported as true. Only the streaming listener
     * calls it, while holding the executor lock.
     */
    private boolean attemptStateTransitionAndPersistDownload(
            final UserDownload download,
            final UserDownloadState targetState) {
        // The check label reads persistDownload. The requirement is the same: the caller must
        // already hold mExecutorLock.
        mExecutorLock.checkLocked("persistDownload");

        final Optional<UserDownload> result = attemptStateTransition(download, targetState, Optional.<MediaErrorCode>absent());
        if (result.isPresent()) {
            persistDownload(result.get());
            return true;
        }

        return false;
    }
    
    /**
     * Attempts to transition the download state to a transient idle state based on current
     * queue state.  This will attempt to transition from any incomplete state to either QUEUED,
     * WAITING, or PAUSED.
     * 
     * @param download The download to attempt the state transition on
     * @return The transitioned download or empty if the attempted transition isn't allowed or needed
     */
    private Optional<UserDownload> attemptTransitionToIdleState(@Nonnull final UserDownload download) {
        // Make sure that the reference we have has the most recent information available.
        final Optional<UserDownload> latestVersion = getLatestVersion(download);
        // A missing record is reported like a rejected transition, and callers skip persisting.
        if (!latestVersion.isPresent()) {
            DLog.warnf("DWNLD Cannot perform state transition from %s to idle for %s because it isn't in memory anymore",
                       download.getState(), download);
            mDownloadEventReporter.reportOperationWithCause(download, InternalErrorCause.ILLEGAL_STATE_TRANSITION);
            return Optional.absent();
        }
        
        // State and owning package both come from the persisted copy, so the choice below reflects
        // the latest stored state.
        final UserDownload downloadTask = latestVersion.get();
        final UserDownloadState existingState = downloadTask.getState();
        // Completed, errored or deleting downloads outside IDLABLE_INCOMPLETE_STATES are left
        // untouched and produce absent with nothing reported.
        if (!IDLABLE_INCOMPLETE_STATES.contains(existingState)) {
            return Optional.absent();
        }

        // The target is chosen in a fixed order. A disabled owning app gives PAUSED; otherwise any
        // outstanding pause token gives WAITING; otherwise QUEUED. For example, an enabled app
        // with one storage-unknown token outstanding gives WAITING.
        final boolean downloadEnabled = mDownloadEnabledStatus.isDownloadEnabled(downloadTask.getOwningAppPackageName());
        final boolean shouldBeActivelyDownloading = !mPauseTokenVendor.hasAnyVendedTokens();
        if (!downloadEnabled){
            // When the download already sits in the chosen state, the result is absent, so callers
            // do not persist or notify a no-op.
            if (existingState == UserDownloadState.PAUSED) {
                return Optional.absent();
            } else {
                // attemptStateTransition can still reject the move. For example,
                // ALLOWED_STATE_TRANSITIONS has no DOWNLOADED to PAUSED entry.
                return attemptStateTransition(downloadTask, UserDownloadState.PAUSED, Optional.<MediaErrorCode>absent());
            }
        } else if (!shouldBeActivelyDownloading) {
            // Pause tokens only matter when the app is enabled, so a disabled app's download stays
            // PAUSED even while tokens are held.
            if (existingState == UserDownloadState.WAITING) {
                return Optional.absent();
            }
            return attemptStateTransition(downloadTask, UserDownloadState.WAITING, Optional.<MediaErrorCode>absent());
        } else {
            if (existingState == UserDownloadState.QUEUED) {
                return Optional.absent();
            }
            // With the app enabled and no tokens outstanding, the download becomes QUEUED, ready
            // for the DownloadExecutor to start.
            return attemptStateTransition(downloadTask, UserDownloadState.QUEUED, Optional.<MediaErrorCode>absent());
        }
    }

    /**
     * Check download availability of UserDownloads stored in the internal device memory during
     * initialization. Watchable, ready-to-watch UserDownloads whose files are missing from the
     * internal device memory are marked as ERROR.
     */
    private void checkInternalDownloadAvailabilityDuringInitialization() {
        // This may only run between mInitializationLatch.start and complete. initialize calls it
        // just before completing the latch.
        mInitializationLatch.checkStarted();
        Preconditions.checkState(!mInitializationLatch.isInitialized(), 
            "Internal download availability check can only be invoked during initialization");

        // The configuration can switch the check off, in which case no download is examined.
        if (!mConfig.shouldCheckInternalDownloadAvailability()) {
            DLog.logf("DWNLD Internal download availability check is disabled");
            return;
        }

        // The check reads persistence directly and takes no executor lock.
        for (UserDownload download : mDownloadPersistance.getAllDownloads()) {
            // Downloads for which isReadyNowDownload returns true are skipped and are never
            // re-marked here.
            if (mReadyNowFacilitator.isReadyNowDownload(download)) {
                continue;
            }

            // Only INTERNAL_STORAGE downloads are checked here. SD card downloads are handled by
            // the external storage callbacks.
            if (download.getUserDownloadLocation() == UserDownloadLocation.INTERNAL_STORAGE) {
                final UserDownloadState state = download.getState();
                if (WATCHABLE_DOWNLOAD_STATES.contains(state) &&
                        download.isReadyToWatch() &&
                        !download.getStoragePath().exists()) {
                    // A watchable, ready-to-watch download whose storage path no longer exists is
                    // moved to ERROR with FILE_MISSING.
                    final Optional<UserDownload> markedDownload = attemptStateTransition(download,
                            UserDownloadState.ERROR,
                            Optional.<MediaErrorCode>of(StandardErrorCode.FILE_MISSING));
                    // Every watchable state has an entry to ERROR, so rejection here means the
                    // record vanished or the check above disagreed.
                    final boolean markingAsErrorSuccessful = markedDownload.isPresent();
                    Preconditions2.checkStateWeakly(
                            markingAsErrorSuccessful,
                            "AIVMCCORE-2849: Failed to mark download errored: %s",
                            download);
                    if (markingAsErrorSuccessful) {
                        // Progress is reset to NOT_READY_TO_WATCH at zero and the size to zero, so
                        // the download no longer claims to be watchable and fails isReadyToWatch
                        // on the next startup check.
                        UserDownload erroredDownload = UserDownload.newBuilder(markedDownload.get())
                                .updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, 0)
                                .setFileSizeBytes(0)
                                .build();
                        Profiler.incrementCounter("AIVMCCORE-2849:DownloadContentMissingOnDisk-DownloadCount");
                        DLog.logf("DWNLD AIVMCCORE-2849: Marked download as errored due to content missing on disk. Download: %s", erroredDownload);
                        // The errored copy is written straight to persistence without
                        // notifyStateUpdate, because this runs before listeners and the rest of
                        // initialization are in place.
                        mDownloadPersistance.update(erroredDownload);
                    }
                }
            }
        }
    }

    /**
     * Deletes the {@link UserDownload} record within the database asynchronously and releases its
     * rights.
     * 
     * @param download The {@link UserDownload} to be deleted
     * @return The returned future can be used to query the actual deleted {@link UserDownload}
     */
    private ListenableFuture<UserDownload> deleteDownloadRecord(@Nonnull final UserDownload download) {
        // Takes the executor lock itself; callers that already hold it take it again.
        ProfiledLock.Key lockKey = mExecutorLock.lock("deleteDownloadRecord");
        try {
            // The download is marked unavailable first, so availability lookups stop offering it
            // while its record removal and rights release are still pending.
            mUserDownloadAvailabilityCache.markAsUnavailable(download);
            
            // get a snapshot of all downloads in the db
            ImmutableSet<UserDownload> allDownloads = mDownloadPersistance.getAllDownloads();

            // Release the download's rights on the release rights executor.
            mReleaseRightsExecutor.execute(new ReleaseRights(download, allDownloads));

            // Asynchronously delete the download record.
            final ListenableFuture<UserDownload> deletedDownloadRecordFuture = mDownloadPersistance.remove(download);

            // The snapshot of all downloads is taken before the removal starts, so ReleaseRights
            // sees the set still containing this download. Before initializeWithMediaComponents,
            // rights are released on a single background thread; afterwards the direct executor
            // runs them on this thread. For owners accepted by isAIVPackage, the app is re-enabled
            // once the current user's queue holds none of its downloads.
            if (mAppUidManager.isAIVPackage(download.getOwningAppPackageName())) {
                // Enable download execution for the owning app if there are no queued downloads for it.
                final ImmutableList<UserDownload> downloadQueueSnapshot = mDownloadQueueManager.
                        getDownloadQueueSnapshot(mIdentity.getHouseholdInfo().getCurrentUser());
                // The check filters the current user's queue snapshot by the deleted download's
                // owning package, so another app's queued downloads do not block it.
                if (Collections2.filter(downloadQueueSnapshot, UserDownloadFilter.newOwningAppFilter(
                        download.getOwningAppPackageName())).isEmpty()) {
                    // enable also updates timing metrics, moves idle downloads and refreshes the
                    // current task, all while this lock is held.
                    enable(EnableCause.USER_DOWNLOAD_QUEUE_EMPTY, download.getOwningAppPackageName());
                }
            }

            // The future completes with the removed record. deleteSync waits on it after releasing
            // the lock; other callers do not wait.
            return deletedDownloadRecordFuture;
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Deletes the download.  ReadyNow downloads and idle downloads without progress are deleted
     * immediately; any other download is put in DELETE_REQUESTED state at the end of the deletion
     * queue.
     */
    private Optional<UserDownload> deleteLocked(
            @Nonnull final UserDownload download, 
            @Nonnull final DeletionCause cause){
        
        // The caller must hold the executor lock. delete takes it before calling this method.
        mExecutorLock.checkLocked("deleteLocked");
        // Make sure that the reference we have has the most recent information available.
        final Optional<UserDownload> latestVersion = getLatestVersion(download);
        // A download already gone from persistence yields absent, and delete then reports nothing.
        if (!latestVersion.isPresent()) {
            return Optional.absent();
        }

        final UserDownload downloadTask = latestVersion.get();
        
        // ReadyNow downloads are deleted immediately.
        if (mReadyNowFacilitator.isReadyNowDownload(downloadTask)) {
            // Downloads for which isReadyNowDownload returns true skip the deletion queue. They go
            // straight to DELETED, with record removal and the disk-full retry, and the
            // facilitator is told about the deletion with the given cause.
            Optional<UserDownload> newDownloadOptional = transitionToDeletedState(downloadTask);
            mReadyNowFacilitator.delete(downloadTask, cause);
            return newDownloadOptional;
        }
        // Deletion is deferred unless the download is idle and has no progress. For example, a
        // PAUSED download at 0 percent is removed at once, while a PAUSED download at 12 percent,
        // or any DOWNLOADED one, becomes DELETE_REQUESTED for the background deletion job.
        if (!IDLE_INCOMPLETE_STATES.contains(downloadTask.getState()) ||
                downloadTask.getPercentage() != 0f) {
            
            // attemptStateTransition applies the DELETE_REQUESTED timing reset. A reflexive
            // request from DELETE_REQUESTED returns the latest copy unchanged and re-enters the
            // queue step below.
            Optional<UserDownload> newDownload = attemptStateTransition(
                    downloadTask,
                    UserDownloadState.DELETE_REQUESTED,
                    Optional.<MediaErrorCode>absent());
            
            if (newDownload.isPresent()) {
                // Move the newly deleting download to the end of the deletion queue.
                int newQueuePosition = 0;
                // The new position is one past the highest position in the owner's deletion queue.
                // For example, existing positions 0 and 3 give 4, and an empty queue gives 0.
                for (UserDownload currentDeletionDownload :
                    mDownloadQueueManager.getDeletionQueueSnapshot(downloadTask.getOwnerId())) {
                    newQueuePosition = Math.max(newQueuePosition, currentDeletionDownload.getQueuePosition() + 1);
                }
                // Progress restarts at NOT_READY_TO_WATCH zero, so deletion progress reported
                // through updateDeletionProgress counts up from zero.
                newDownload = Optional.of(UserDownload.newBuilder(newDownload.get())
                    .setQueuePosition(newQueuePosition)
                    .updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, 0f)
                    .build());
                final UserDownload finalDownload = newDownload.get();
                // The download is persisted before the notification, and notifyStateUpdate
                // persists again only for a completed download.
                mDownloadPersistance.update(finalDownload);
                // Notify state update and return.
                final UserDownload finalDownloadAfterNotify = notifyStateUpdate(finalDownload);
                // Queue order changed, so waiting time is re-attributed before the
                // DownloadExecutor is asked to pick its next task.
                updateTimeToDownloadMetricsOnQueueOrderingChange();
                refreshCurrentTask();
                return Optional.of(finalDownloadAfterNotify);
            } else {
                return Optional.absent();
            }
        } else {
            // Idle downloads without progress skip the deletion queue: the record is removed and
            // disk-full errors may be retried.
            return transitionToDeletedState(downloadTask);
        }
    }

    /**
     * Used by markAsErrored for error codes that configuration says must delete the download. The
     * current download is queued for deletion, and a replacement record (ERROR with the given
     * code, with no DRM asset id or record, and with a recomputed storage path) waits in
     * mDownloadsPendingChange. updateDownloadState writes that replacement when the DELETED state
     * arrives.
     */
    private Optional<UserDownload> deleteWithErrorCode(
            @Nonnull final UserDownload download, 
            @Nonnull final MediaErrorCode mediaErrorCode) {
        
        // Public callers reach this only through markAsErrored, which already checked the latch
        // and holds the lock; both are taken again here.
        mInitializationLatch.checkInitialized();
        ProfiledLock.Key lockKey = mExecutorLock.lock("deleteWithErrorCode");
        try {
            // The latest persisted version drives the replacement, so fields changed since the
            // caller's snapshot are kept.
            final Optional<UserDownload> latestVersion = getLatestVersion(download);
            final boolean hasLatestVersion = latestVersion.isPresent();
            Preconditions2.checkStateWeakly(hasLatestVersion,
                    "Cannot re-download the UserDownload: %s", download);
            if (!hasLatestVersion) {
                return Optional.absent();
            }

            final UserDownload downloadTask = latestVersion.get();

            // The relative path is derived from the title id, and the destination starts from the
            // download's current location.
            final File oldRelativeParticularStoragePath = mDownloadLocationConfig.getRelativePathFromTitleId(downloadTask.getAsin());

            final Pair<UserDownloadLocation, File> downloadDestination = mDownloadLocationConfig.getBestAvailableAbsolutePath(downloadTask.getUserDownloadLocation(), oldRelativeParticularStoragePath);
            // recreateWithNewConfig sets QUEUED and resets progress; the state is then overridden
            // to ERROR, so the replacement appears errored once it takes over.
            final UserDownload newDownload = recreateWithNewConfig(downloadTask)
                    .setState(UserDownloadState.ERROR)
                    .setPersistedErrorCode(mediaErrorCode)
                    .setDrmAssetId(Optional.<String>absent())
                    .setDrmRecord(Optional.<DrmRecord>absent())//clear the record to make error state
                    .setStoragePath(downloadDestination.first, downloadDestination.second, Optional.of(oldRelativeParticularStoragePath))
                    .build();
            // redownloadWithNewConfig moves the existing download to DELETE_REQUESTED and records
            // the replacement. An absent result means the transition was rejected.
            final Optional<UserDownload> deletingDownload = redownloadWithNewConfig(downloadTask, newDownload);
            if (deletingDownload.isPresent()) {
                // The DRM-removal event is reported only when the deletion request was accepted.
                mDownloadEventReporter.reportDrmRecordRemoved(downloadTask, deletingDownload.get());
            }
            return deletingDownload;
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * @return The opaque keys of the SD card downloads whose content currently exists.
     */
    private ImmutableSet<String> getAllAvailableDownloadKeys() {
        // This loop checks the filesystem for every download and must run without the executor
        // lock. initialize and the external storage handlers call it before locking.
        mExecutorLock.checkNotLocked("getAllAvailableDownloadKeys");
        
        // The trace covers the whole scan, including the early return, because endTrace runs in
        // the finally block.
        final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:CheckDownloadAvailability", getClass().getSimpleName());
        try {
            /*
             * If there is no external storage, then there are definitely no downloads available.
             */
            if (!mStorageHelper.getExternalStoragePath().isPresent()) {
                return ImmutableSet.of();
            }
    
            final ImmutableSet.Builder<String> accessibleDownloadsBuilder = ImmutableSet.builder();
            final ImmutableSet<UserDownload> allDownloads = mDownloadPersistance.getAllDownloads();
     
            for (UserDownload download : allDownloads) {
                // The absolute path is rebuilt from the location and the relative path. When it
                // cannot be resolved, the stored absolute storage path is checked instead.
                final Optional<File> storagePath = mDownloadLocationConfig
                        .getAbsoluteStoragePathIfAvailable(
                                download.getUserDownloadLocation(),
                                download.getRelativeStoragePath().orNull());
    
                // if this download is on sdcard and its storage path exists, add its key
                if (download.getUserDownloadLocation() == UserDownloadLocation.SD_CARD 
                        && storagePath.or(download.getStoragePath()).exists()) { 
    
                    // Only SD_CARD downloads contribute keys; internal downloads never appear in
                    // this set.
                    accessibleDownloadsBuilder.add(download.getOpaqueDownloadKey());
                }
            }
    
            return accessibleDownloadsBuilder.build();
        } finally {
            Profiler.endTrace(trace);
        }
    }

    /**
     * Finds download's queue position by finding the largest queue position from its registered user & incrementing it.
     */
    private int getQueuePosition(@Nonnull final UserDownload download){
        // The new position is one past the highest position in the queue of the download's
        // registered owner. For example, positions 2 and 5 give 6, and an empty queue gives 0. The
        // caller must hold the executor lock.
        mExecutorLock.checkLocked("getQueuePosition");
        // Calculate queue position.
        int newQueuePosition = 0;
        for (UserDownload currentUserDownload : mDownloadQueueManager.getDownloadQueueSnapshot(
                mIdentity.getHouseholdInfo().getRegisteredUser(download.getOwnerId()))) {
            newQueuePosition = Math.max(newQueuePosition, currentUserDownload.getQueuePosition() + 1);
        }
      return newQueuePosition;
    }

    /**
     * Moves a download to ERROR with the given code, persists it, notifies and refreshes the
     * current task. It returns absent when the record is missing, the code is unchanged, or the
     * transition is rejected. For example, an ERROR download with DISK_FULL marked with
     * FILE_MISSING gets a present result, but it is the unchanged copy, because FILE_MISSING is
     * not an allowed override.
     */
    private Optional<UserDownload> markWithErrorCode(
            @Nonnull final UserDownload download,
            @Nonnull final MediaErrorCode mediaErrorCode) {

        // Called from markAsErrored, which already holds the lock; the latch check and the lock
        // are both taken again here.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("markWithErrorCode");
        try {

            Optional<UserDownload> latestVersion = getLatestVersion(download);

            // A download that has been removed is logged and skipped, so markAsErrored reports no
            // cause.
            if (!latestVersion.isPresent()) {
                DLog.logf("DWNLD Not marking download : %s as errored since it's not present", download);
                return Optional.absent();
            }

            // The code comparison below uses the persisted error code, not the caller's copy.
            UserDownload downloadTask = latestVersion.get();

            // just mark the download as errored with the provided errorcode
            boolean isErrorCodeDifferent = mediaErrorCode != downloadTask.getErrorCode().orNull();
            // The same code is never applied twice. This also covers non-error downloads that
            // still carry the code persisted for a work-needed state.
            if (!isErrorCodeDifferent) {
                DLog.logf("DWNLD Not marking download : %s as errored since it's already errored with the same code (%s)", download, mediaErrorCode);
                return Optional.absent();
            }

            // A present error code always accompanies this ERROR target, as attemptStateTransition
            // requires.
            Optional<UserDownload> erroredDownloadOptional = attemptStateTransition(downloadTask, UserDownloadState.ERROR, Optional.of(mediaErrorCode));
            boolean shouldBeInErroredState = erroredDownloadOptional.isPresent();
            Preconditions2.checkStateWeakly(shouldBeInErroredState,
                    "Did not receive a valid download after state transition for download : %s", latestVersion.get());
            if (!shouldBeInErroredState) {
                return Optional.absent();
            }

            // persist the current download state
            final UserDownload erroredDownload = erroredDownloadOptional.get();
            DLog.logf("DWNLD Marked following download as errored download: %s, errorCode: %s, previous download status: %s", erroredDownload, mediaErrorCode, download.getState());
            // The errored copy is persisted, then announced, and the DownloadExecutor is refreshed
            // so an errored current job can be replaced.
            mDownloadPersistance.update(erroredDownload);

            UserDownload updatedDownload = notifyStateUpdate(erroredDownload);

            refreshCurrentTask();
            return Optional.of(updatedDownload);

        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Notifies the state of the download and, for a newly completed download, persists that its
     * completion was notified.
     * 
     * @return The download as it is after the notification
     */
    private UserDownload notifyStateUpdate(@Nonnull final UserDownload download) {
        // The caller must hold the executor lock, because this may write to persistence.
        mExecutorLock.checkLocked("notifyStateUpdate");
        // The notifier always receives the caller's copy first. Then, only for a DOWNLOADED
        // download not yet flagged, the completion-notified flag is persisted. The returned copy
        // carries the flag, so callers that keep the result avoid a repeated completion write.
        mDownloadNotifier.notifyStateUpdate(download);
        final boolean shouldMarkCompletionNotified = download.getState() == UserDownloadState.DOWNLOADED
                && !download.hasNotifiedCompletion();
        if (!shouldMarkCompletionNotified) {
            return download;
        }

        final UserDownload notifiedDownload = UserDownload.newBuilder(download)
                .setHasNotifiedCompletion(true)
                .build();
        mDownloadPersistance.update(notifiedDownload);
        return notifiedDownload;
    }

    /**
     * Updates downloads after the external storage became available.
     */
    private void onExternalStorageAvailable() {
        // The availability keys are computed before locking, because getAllAvailableDownloadKeys
        // requires the lock not to be held.
        final ImmutableSet<String> accessibleDownloads = getAllAvailableDownloadKeys();
        // The label names onExternalStorageAvailable. Listener callbacks and initialize both
        // arrive here.
        final ProfiledLock.Key lockKey = mExecutorLock.lock("onExternalStorageAvailable");
        try {
            // Eligible downloads are moved to the preferred location first, so the loop below sees
            // their updated locations.
            updateDownloadsWithPreferredDownloadLocation();
            final ImmutableSet.Builder<UserDownload> changedDownloads = ImmutableSet.builder();
            for (UserDownload download : mDownloadPersistance.getAllDownloads()) {
                // A download counts as accessible only when it is on the SD card and its key
                // appears in the set gathered before the lock.
                final boolean isAccessibleOnSdCard = download.getUserDownloadLocation() == UserDownloadLocation.SD_CARD
                        && accessibleDownloads.contains(download.getOpaqueDownloadKey());
                if (!isAccessibleOnSdCard) {
                    // Started SD card downloads whose content is missing can't continue.
                    if (download.getUserDownloadLocation() == UserDownloadLocation.SD_CARD
                            && download.getPercentage() > 0f
                            && DownloadQueueFactory.DOWNLOAD_STATES.contains(download.getState())) {
                        // An SD card download that had started, is in a download state and whose
                        // content is missing cannot continue. It is marked MEDIA_EJECTED; a
                        // download already errored with that code is left as is by
                        // markWithErrorCode.
                        markAsErrored(download, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                    }
                    continue;
                }

                // Completed SD card content that is reachable again is collected, and listeners
                // are told its availability changed.
                if (download.getState() == UserDownloadState.DOWNLOADED) {
                    DLog.logf("DWNLD Download availability is changed due to external storage change: %s", download);
                    changedDownloads.add(download);
                    continue;
                }

                // Downloads that failed because the card was ejected, and whose content is back,
                // return to QUEUED, WAITING or PAUSED according to the current enabled and pause
                // status.
                if (download.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED))) {
                    final Optional<UserDownload> idleDownload = attemptTransitionToIdleState(download);
                    if (!idleDownload.isPresent()) {
                        // The weak check here always sees a false condition; the loop then
                        // continues with the next download.
                        Preconditions2.checkStateWeakly(idleDownload.isPresent(),
                                "Did not receive a valid download after state transition for download : %s", download);
                        continue;
                    }
                    mDownloadPersistance.update(idleDownload.get());
                    notifyStateUpdate(idleDownload.get());
                }
            }

            // The availability cache is rebuilt from the post-update records and the keys gathered
            // before the lock.
            mUserDownloadAvailabilityCache.updateAllDownloads(mDownloadPersistance.getAllDownloads(), accessibleDownloads);
            // Knowing the storage state ends the pause taken by onExternalStorageStateUnknown. The
            // field is cleared so the token is released only once.
            if (mStorageStateUnknownPauseToken.isPresent()) {
                resume(mStorageStateUnknownPauseToken.get());
                mStorageStateUnknownPauseToken = Optional.absent();
            }
            // Refreshing after the resume lets the DownloadExecutor start a download that just
            // became QUEUED.
            refreshCurrentTask();
            // Only completed SD card downloads appear in this notification; in-progress ones were
            // handled by state updates above.
            mDownloadNotifier.notifyDownloadAvailabilityChanged(changedDownloads.build());
            // The SD card state is reported to metrics under the same lock.
            reportSDCardAvailability();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Pauses the downloads while the external storage state is unknown.
     */
    private void onExternalStorageStateUnknown() {
        // The label reads onExternalStorageUnavailable although this is the unknown-state path.
        final ProfiledLock.Key lockKey = mExecutorLock.lock("onExternalStorageUnavailable");
        try {
            DLog.logf("DWNLD External storage state unknown during initialization");
            // Only one storage-unknown token is held at a time, so repeated unknown events do not
            // stack pauses.
            if (!mStorageStateUnknownPauseToken.isPresent()) {
                mStorageStateUnknownPauseToken = Optional.of(pause(PauseCause.EXTERNAL_STORAGE_STATE_UNKNOWN));
            }
            // Reporting may count the unknown state when an SD slot and SD card downloads exist.
            reportSDCardAvailability();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Updates downloads after the external storage became unavailable.
     */
    private void onExternalStorageUnavailable() {
        // As in the available case, availability keys are gathered before the lock is taken.
        final ImmutableSet<String> accessibleDownloads = getAllAvailableDownloadKeys();
        final ProfiledLock.Key lockKey = mExecutorLock.lock("onExternalStorageUnavailable");
        try {
            // Downloads may switch to the preferred location, now that the card is gone, before
            // their state is examined.
            updateDownloadsWithPreferredDownloadLocation();
            final ImmutableSet.Builder<UserDownload> changedDownloads = ImmutableSet.builder();
            for (UserDownload download : mDownloadPersistance.getAllDownloads()) {
                // Only SD card downloads with progress above zero are affected. Untouched ones can
                // start fresh wherever they are configured.
                if (download.getUserDownloadLocation() != UserDownloadLocation.SD_CARD
                        || download.getPercentage() <= 0f) {
                    continue;
                }

                // In-progress states in DownloadQueueFactory.DOWNLOAD_STATES become MEDIA_EJECTED
                // errors. Other started downloads, such as DOWNLOADED, only have their
                // availability change announced.
                if (DownloadQueueFactory.DOWNLOAD_STATES.contains(download.getState())) {
                    markAsErrored(download, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                    continue;
                }
                DLog.logf("DWNLD Download availability is changed due to external storage change: %s", download);
                changedDownloads.add(download);
            }

            // The cache gets the fresh records and the key set, which is empty when no external
            // path exists.
            mUserDownloadAvailabilityCache.updateAllDownloads(mDownloadPersistance.getAllDownloads(), accessibleDownloads);
            // As in the available case, the storage state is now known, so the unknown-state token
            // is released and cleared.
            if (mStorageStateUnknownPauseToken.isPresent()) {
                resume(mStorageStateUnknownPauseToken.get());
                mStorageStateUnknownPauseToken = Optional.absent();
            }
            refreshCurrentTask();
            mDownloadNotifier.notifyDownloadAvailabilityChanged(changedDownloads.build());
            reportSDCardAvailability();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Persists the given copy and then notifies. The caller must hold the lock, and the copy is
     * written exactly as given, without reloading the latest version.
     */
    private void persistDownload(@Nonnull final UserDownload download) {
        mExecutorLock.checkLocked("persistDownload");
        mDownloadPersistance.update(download);
        notifyStateUpdate(download);
    }

    /**
     * This callback moves a download out of QUEUEING once its insert into persistence has
     * finished. With the direct executor given to Futures.addCallback it runs directly on the completing
     * thread, or immediately on the queueing thread if the insert has already finished; in that
     * case mExecutorLock is re-entered.
     */
    private class DownloadQueueingToQueuedCallback implements FutureCallback<UserDownload> {
        /**
         * This is the QUEUEING copy returned to the caller. onFailure uses it to report the
         * enqueue failure.
         */
        private final UserDownload mQueueingDownload;

        public DownloadQueueingToQueuedCallback(final UserDownload queueingDownload) {
            mQueueingDownload = queueingDownload;
        }

        /**
         * Runs when the persistence insert completes. The idle transition reloads the latest
         * record, so the argument mainly identifies the download. QUEUEING has entries to QUEUED,
         * WAITING and PAUSED, so the enabled and pause status picks one of them.
         */
        @Override
        public void onSuccess(@Nonnull final UserDownload persistedDownload) {
            // The future should yield the inserted record; a null result fails here, before the
            // lock is taken.
            Preconditions.checkNotNull(persistedDownload, "download");
            DLog.logf("DWNLD %s was persisted successfully", persistedDownload);
            
            // Move the newly queued download into the proper state.
            final ProfiledLock.Key lockKey = mExecutorLock.lock("DownloadQueueingToQueuedCallback:onSuccess");
            try {
                
                // Attempt to transition to the idle state based on the current download queue state.
                final Optional<UserDownload> newDownloadOptional = attemptTransitionToIdleState(persistedDownload);
                
                // Only an actual transition is persisted, announced and folded into the queue
                // timing metrics.
                if (newDownloadOptional.isPresent()) {
                    mDownloadPersistance.update(newDownloadOptional.get());
                    notifyStateUpdate(newDownloadOptional.get());
                    updateTimeToDownloadMetricsOnQueueOrderingChange();
                }

                // The refresh happens whether or not the state changed, so a newly queued download
                // can be picked up.
                refreshCurrentTask();
            } finally {
                mExecutorLock.unlock(lockKey);
            }
        }

        /**
         * The insert failed. The download is reported to the facilitator as an enqueue failure,
         * and the throwable is propagated according to weak mode.
         */
        @Override
        public void onFailure(@Nonnull Throwable failureToPersist) {
            mReadyNowFacilitator.reportStatus(mQueueingDownload, ReportState.ENQUEUE_FAILURE);
            Throwables2.propagateIfWeakMode("Download:QueueingTransitionFailed", failureToPersist);
        }
    }

    /**
     * Releases the rights held by a deleted download.
     */
    private class ReleaseRights implements Runnable {
        /**
         * The download whose rights are released. It was captured before its record removal
         * started.
         */
        private final UserDownload mDownloadToRelease;
        private final ImmutableSet<UserDownload> mAllDownloads;
        
        public ReleaseRights(
                final UserDownload downloadToRelease,
                final ImmutableSet<UserDownload> allDownloads) {
            mDownloadToRelease = downloadToRelease;
            mAllDownloads = allDownloads;
        }

        /**
         * Rights are released for the deleted download against the snapshot of all downloads taken
         * alongside it, with deletion causes.
         */
        @Override
        public void run() {
            mUserDownloadLicenseHelper.releaseRights(mDownloadToRelease, mAllDownloads,
                    LicenseOperationCause.LICENSE_REMOVED_DOWNLOAD_DELETED, RightsOperationCause.RIGHTS_RELEASED_DOWNLOAD_DELETED);
        }
    }

    /**
     * Matches the downloads stored on the SD card.
     */
    private class SDCardDownloadFilter implements Predicate<UserDownload> {
        /**
         * Used by reportSDCardAvailability to select SD card records. Null entries are rejected.
         */
        @Override
        public boolean apply(@Nullable final UserDownload download) {
            return download != null
                    && download.getUserDownloadLocation() == UserDownloadLocation.SD_CARD;
        }
    }

    /**
     * Listener handler for download location config change.
     */
    private class OnDownloadLocationChangedListener implements DownloadLocationConfig.OnDownloadLocationSettingChangeListener {
        /**
         * Called when the download location setting changes. The update takes the executor lock
         * itself, so this listener needs no locking.
         */
        @Override
        public void onSettingChanged() {
            // If download location setting is changed, update all applicable downloads to match the
            // new setting.
            updateDownloadsWithPreferredDownloadLocation();
        }
    }
    
    /**
     * Listener handler for external storage mount/unmount events.
     */
    private class OnExternalStorageMountListener implements ExternalStorageStatusChangeListener {
        /**
         * Registered in initialize, after the first storage check. Mount events run the available
         * path, including the release of the storage-unknown pause.
         */
        @Override
        public void onExternalStorageMounted() {
            DLog.logf("DWNLD External storage changed: mounted");
            onExternalStorageAvailable();
        }

        /**
         * Unmount events run the unavailable path, which marks in-progress SD card downloads
         * MEDIA_EJECTED.
         */
        @Override
        public void onExternalStorageUnmounted() {
            DLog.logf("DWNLD External storage changed: unmounted");
            onExternalStorageUnavailable();
        }
    }
    
    /**
     * Listens to content session events to update the state and progress of a streamed download.
     */
    @VisibleForTesting
    static class StreamingDownloadEventListener implements ContentSessionEventListener {
        /**
         * Every callback works through this executor's lock, latest-version lookup and persistence
         * helpers.
         */
        private final UserDownloadExecutor mUserDownloadExecutor;
        private final UserDownload mUserDownload;
        private final ContentSession mContentSession;
        
        /**
         * One listener is created per tracked session and download, by registerListener.
         */
        public StreamingDownloadEventListener(
                @Nonnull final UserDownloadExecutor executor,
                @Nonnull final UserDownload userDownload,
                @Nonnull final ContentSession contentSession) {

            // The error labels differ from the parameter names; they only affect exception
            // messages.
            mUserDownloadExecutor = Preconditions.checkNotNull(executor, "listener");
            mUserDownload = Preconditions.checkNotNull(userDownload, "download");
            mContentSession = Preconditions.checkNotNull(contentSession, "session");
        }
        
        /**
         * Attempts to move the download to QUEUED, but only if the executor holds at most one pause
         * cause.
         *
         * @return true if the download is in, or was moved to, the QUEUED state
         */
        private boolean shouldUpdate() {
            // The download is nudged to QUEUED only when at most one pause cause is outstanding.
            // For example, zero or one cause lets it move, while two causes return false and leave
            // the state unchanged. getPauseStatus takes the executor lock again on this thread.
            return mUserDownloadExecutor.getPauseStatus().size() <= 1
                    && updateDownloadStateIfNecessary(UserDownloadState.QUEUED, Optional.<UserDownloadState>absent());
        }
        
        /**
         * Returns true when the download already is in the target state or the transition was
         * persisted. It returns false when the record is missing, a required existing state does
         * not match, or the transition is rejected. Each call in this document passes an absent
         * required state.
         */
        private boolean updateDownloadStateIfNecessary(
                final UserDownloadState targetState,
                final Optional<UserDownloadState> requiredExistingState) {
            
            // The caller must hold the executor lock; each callback takes it before calling this
            // method.
            mUserDownloadExecutor.checkLocked();
            
            final boolean result;
            
            // The latest record decides, so a download deleted meanwhile simply returns false.
            final Optional<UserDownload> latestVersion = mUserDownloadExecutor.getLatestVersion(mUserDownload);
            if (!latestVersion.isPresent()) {
                result = false;
            } else {
                final UserDownloadState existingState = latestVersion.get().getState();
                if ((requiredExistingState.isPresent() && requiredExistingState.get() != existingState)) {
                    result = false;
                } else if (existingState == targetState) {
                    result = true;
                } else {
                    // Persisting through the executor also notifies listeners of the new state.
                    result = mUserDownloadExecutor.attemptStateTransitionAndPersistDownload(latestVersion.get(), targetState);
                }
            }
            
            return result;
        }
        
        /**
         * Eligibility changes do not affect user downloads, so this callback is empty.
         */
        @Override
        public void onAuxiliaryDownloadEligibilityStateChanged(boolean isEligible) {
        }

        /**
         * The download size announced by the session is stored, and the download is moved to
         * DOWNLOADING if allowed.
         */
        @Override
        public void onDownloadStart(long fileSizeInBytes) {
            // Only progressive playback sessions are tracked. Any other session type detaches this
            // listener so no further callbacks arrive.
            final ContentSessionContext sessionContext = mContentSession.getContext();
            
            // Only progressive playback sessions are tracked
            if (sessionContext.getSessionType() != ContentSessionType.PROGRESSIVE_PLAYBACK) {
                mContentSession.setListener(null);
                return;
            }

            // The state checks and updates below run under one lock hold, so no other executor
            // call interleaves.
            final ProfiledLock.Key lockKey = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onDownloadStart");
            try {
                // A download removed before playback started is ignored.
                final Optional<UserDownload> latestVersion = mUserDownloadExecutor.getLatestVersion(mUserDownload);
                if (!latestVersion.isPresent()) {
                    return;
                }

                // A WAITING download goes ahead only if shouldUpdate moves it to QUEUED. Otherwise
                // the method returns before the file size is written.
                if (latestVersion.get().getState() == UserDownloadState.WAITING) {
                    if (!shouldUpdate()) {
                        return;
                    }
                }

                // The DOWNLOADING result is ignored, so the file size is stored even when that
                // transition was rejected.
                updateDownloadStateIfNecessary(UserDownloadState.DOWNLOADING, Optional.<UserDownloadState>absent());
                mUserDownloadExecutor.updateDownloadFileSize(mUserDownload, fileSizeInBytes);
            } finally {
                mUserDownloadExecutor.unlock(lockKey);
            }
        }

        /**
         * Each fragment may advance the state and then updates progress. The sample type is not
         * checked here, unlike updateProgress.
         */
        @Override
        public void onContentFragmentDownloaded(@Nonnull final SampleType sampleType, long startTimeNs, long endTimeNs) {
            final ProfiledLock.Key lockKey = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onContentFragmentDownloaded");
            try {
                final Optional<UserDownload> latestVersion = mUserDownloadExecutor.getLatestVersion(mUserDownload);
                if (!latestVersion.isPresent()) {
                    return;
                }

                // WAITING and PAUSED downloads must first get through shouldUpdate. Other states
                // go straight on to the DOWNLOADING attempt.
                final UserDownloadState state = latestVersion.get().getState();
                final boolean shouldUpdate = state == UserDownloadState.WAITING || state == UserDownloadState.PAUSED;
                // For example, a PAUSED download with two pause causes fails shouldUpdate, and no
                // progress is recorded for that fragment.
                final boolean stateUpdated = !shouldUpdate || shouldUpdate();
                if (!stateUpdated) {
                    return;
                }

                // Progress is converted only when the download is, or just became, DOWNLOADING,
                // which updateDownloadProgress also requires.
                final boolean shouldConvertProgress = updateDownloadStateIfNecessary(UserDownloadState.DOWNLOADING, Optional.<UserDownloadState>absent());
                if (!shouldConvertProgress) {
                    return;
                }

                mUserDownloadExecutor.updateDownloadProgress(mUserDownload, mContentSession, startTimeNs, endTimeNs);
            } finally {
                mUserDownloadExecutor.unlock(lockKey);
            }
        }

        /**
         * The DRM asset id from the session metadata is stored on the latest record, without
         * notification.
         */
        @Override
        public void onContentMetadataAcquired(@Nonnull String drmAssetId) {
            final ProfiledLock.Key lockKey = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onContentMetadataAcquired");
            try {
                mUserDownloadExecutor.updateDownloadDrmAssetId(mUserDownload, drmAssetId);
            } finally {
                mUserDownloadExecutor.unlock(lockKey);
            }
        }

        /**
         * Fatal session errors do not change the download here.
         */
        @Override
        public void onFatalError(@Nonnull ContentException exception) {
        }

        @Override
        public void onDownloadComplete() {
            // The on-disk size is measured from the download's storage path before the lock is
            // taken.
            final long fileSizeInBytes = DiskUtils.getSizeRecursiveInBytes(mUserDownload.getStoragePath());

            final ProfiledLock.Key lockKey = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onDownloadComplete");
            try {
                mUserDownloadExecutor.updateDownloadFileSize(mUserDownload, fileSizeInBytes);
                // COMPLETED maps to DOWNLOADED, but updateDownloadState may still choose ERROR
                // when the download is not ready to watch or its license prerequisites fail.
                mUserDownloadExecutor.updateDownloadState(mUserDownload, DownloadableState.COMPLETED, Optional.<MediaErrorCode>absent());
            } finally {
                mUserDownloadExecutor.unlock(lockKey);
                // The listener is detached in the finally block, so no callback follows completion
                // even if the update threw.
                mContentSession.setListener(null);
            }
        }

        /**
         * When a session ends mid-download, the download returns to an idle state chosen by the
         * enabled and pause status.
         */
        @Override
        public void onSessionEnding() {
            final ProfiledLock.Key lockKey = mUserDownloadExecutor.lock("StreamingDownloadEventListener:onSessionEnding");
            try {
                final Optional<UserDownload> latestVersion = mUserDownloadExecutor.getLatestVersion(mUserDownload);
                if (!latestVersion.isPresent()) {
                    return;
                }

                // Only DOWNLOADING downloads are moved; any other state is left as it is.
                if (latestVersion.get().getState() != UserDownloadState.DOWNLOADING) {
                    return;
                }

                final Optional<UserDownload> newDownloadOptional = mUserDownloadExecutor
                        .attemptTransitionToIdleState(latestVersion.get());
                mUserDownloadExecutor.persistDownload(newDownloadOptional.get());
            } finally {
                mUserDownloadExecutor.unlock(lockKey);
            }
        }
    }

    /**
     * Decides whether queue should insert a fresh record. It returns true when nothing is
     * persisted, or when the existing record was moved to DELETED and its removal started. It
     * returns false when the existing download should be kept. It throws when a requester not
     * accepted by isAIVPackage re-queues an existing download.
     */
    private boolean prepareToRedownloadIfNecessary(@Nonnull final UserDownload userDownload, @Nonnull final Optional<UserDownload> persistedDownload)
            throws UserDownloadRequest.DuplicateUserDownloadRequestException {
        // The caller must hold the executor lock.
        mExecutorLock.checkLocked("prepareToRedownloadIfNecessary");

        boolean shouldReDownload = false;

        // With no persisted record, a fresh insert always follows.
        if (!persistedDownload.isPresent()) {
            // Download wasn't present in persistance, we should download it.
            shouldReDownload = true;
        } else {
            final UserDownload existingPersistedDownload = persistedDownload.get();
            // Accessibility comes from the sharing rules, for example whether the current user may
            // reach this copy.
            final boolean currentlyAccessible = mDownloadSharing.isDownloadAccessible(existingPersistedDownload);

            // The existing download is owned by an app other than AIV.
            final boolean isBatchMode = !mAppUidManager.isAIVPackage(existingPersistedDownload.getOwningAppPackageName());

            // Only a requester accepted by isAIVPackage may re-queue an existing title. Any other
            // app gets a duplicate-request exception, reported first as an enqueue failure when
            // the new request passes isReadyNowDownload.
            if (!mAppUidManager.isAIVPackage(userDownload.getOwningAppPackageName())) {
                DLog.warnf("DWNLD App with package name %s tried to re-queue existing download", userDownload.getOwningAppPackageName());
                if (mReadyNowFacilitator.isReadyNowDownload(userDownload)) {
                    mReadyNowFacilitator.reportStatus(userDownload, ReportState.ENQUEUE_FAILURE);
                }
                throw new UserDownloadRequest.DuplicateUserDownloadRequestException("Duplicate download request");
            }

            // The existing record is owned by an app that isAIVPackage rejects, so the user's
            // request takes it over by deleting it and downloading anew. The existing copy is
            // reported as a save failure when it passes isReadyNowDownload.
            if (isBatchMode) {
                DLog.logf("DWNLD User queued an existing download owned by app with package name: %s", existingPersistedDownload.getOwningAppPackageName());
                if (mReadyNowFacilitator.isReadyNowDownload(existingPersistedDownload)) {
                    mReadyNowFacilitator.reportStatus(existingPersistedDownload, ReportState.SAVE_FAILURE);
                }
            } else if (currentlyAccessible) {
                // An accessible download of the same title already exists. It is kept, the
                // duplicate is reported, and queue returns the persisted record.
                Preconditions2.failWeakly("Cannot re-queue a user download that already exists and is currently available: %s",
                        userDownload);
                mDownloadEventReporter.reportOperationWithCause(userDownload, InternalErrorCause.DUPLICATE_QUEUE_REQUEST);
                return shouldReDownload;
            }

            // The existing record (taken over, or inaccessible, such as content on a missing SD
            // card) goes straight to DELETED. ALLOWED_STATE_TRANSITIONS has a DELETED entry for
            // every state except DELETED itself.
            final Optional<UserDownload> deletingDownload = attemptStateTransition(
                    existingPersistedDownload,
                    UserDownloadState.DELETED,
                    Optional.<MediaErrorCode>absent());

            if (deletingDownload.isPresent()) {
                // Record removal and rights release start here; the insert that follows does not
                // wait for them.
                deleteDownloadRecord(deletingDownload.get());

                // The cause records which case applied: a takeover of another app's download, or a
                // re-download to a different storage medium.
                final RedownloadCause redownloadCause = isBatchMode ? 
                        RedownloadCause.USER_INITIATED_INCOMPLETE_READYNOW_DOWNLOAD :
                            RedownloadCause.UNAVAILABLE_DOWNLOAD_QUEUED_TO_NEW_STORAGE_MEDIUM;
                mDownloadEventReporter.reportOperationWithCause(userDownload, redownloadCause);

                shouldReDownload = true;
            }
        }

        return shouldReDownload;
    }

    /**
     * Adds the request to the queue.
     */
    @Nonnull
    private UserDownload queue(@Nonnull final UserDownloadRequest request, @Nonnull final QueueCause cause, final int queuePositionOffset)
            throws UserDownloadRequest.IllegalUserDownloadRequestException, UserDownloadRequest.DuplicateUserDownloadRequestException {

        // Adds one request under the executor lock: the existing record may be kept, replaced or
        // rejected, then a QUEUEING record is inserted asynchronously. queuePositionOffset keeps a
        // batch in request order. The returned copy is in QUEUEING; later states reach callers
        // through the notifier.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(request, "request");
        Preconditions.checkNotNull(cause, "cause");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("queue");
        try {
            // The request converts to a UserDownload, which may throw
            // IllegalUserDownloadRequestException; the finally block still releases the lock.
            final UserDownload userDownload = request.convertToUserDownload();
            // If we have an existing download in persistence, figure out what to do next (re-download, etc.).
            final Optional<UserDownload> persistedDownload = mDownloadPersistance.getPersistedDownload(userDownload);

            // A duplicate-request exception thrown here leaves persistence untouched.
            final boolean shouldReDownload = prepareToRedownloadIfNecessary(userDownload, persistedDownload);

            // A kept download is returned as it is, with no new record, report or notification.
            if (persistedDownload.isPresent() && !shouldReDownload) {
                DLog.logf("DWNLD %s was not queued because it already exists and shouldn't be redownloaded", persistedDownload.get());
                // In this case, persisted download should be returned as existing download title.
                return persistedDownload.get();
            }

            // The position is one past the highest existing position, plus the offset. For
            // example, a highest position of 4 and an offset of 2 give 7.
            final int newQueuePosition = getQueuePosition(userDownload);

            // Construct the queueing download and persist it.
            final UserDownload queueingDownload = UserDownload.newBuilder(userDownload)
                    .setState(UserDownloadState.QUEUEING)
                    .setQueuePosition(newQueuePosition + queuePositionOffset)
                    .build();
            // The insert is asynchronous and carries every offer id of the request. Until the
            // callback below runs, the record stays in QUEUEING.
            final ListenableFuture<UserDownload> persistanceFuture = mDownloadPersistance.add(queueingDownload,
                                                                                              request.getAllOfferIds());
            DLog.logf("DWNLD Started database insertion for download: %s", userDownload);

            // The queue cause is reported for the request's download before the notification goes
            // out.
            mDownloadEventReporter.reportOperationWithCause(userDownload, cause);

            // Notify state update.
            final UserDownload postQueueingDownload = notifyStateUpdate(queueingDownload);

            // Attach the persistence callback to move the download out of the QUEUEING state.
            Futures.addCallback(persistanceFuture, new DownloadQueueingToQueuedCallback(postQueueingDownload),
                    MoreExecutors.directExecutor());

            // The callback is attached with the direct executor. If the insert already finished,
            // the idle transition runs before this return and re-enters the lock.
            return postQueueingDownload;
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Helper function to create a new download builder for a download that needs to be re-downloaded.
     * 
     * @param clonedDownload Download to create a builder from
     * @return A builder with the download state, progress and metrics reset.
     */
    @Nonnull
    private UserDownload.Builder recreateWithNewConfig(@Nonnull final UserDownload clonedDownload) {
        // The result starts QUEUED with no error, no notified completion, no URL, session, runtime
        // or size, reset progress and fresh timing, so the replacement downloads from scratch.
        // Queue position, DRM fields and storage path are copied from the source unless the caller
        // overrides them.
        final UserDownload.Builder newDownloadBuilder = UserDownload.newBuilder(clonedDownload)
                .setState(UserDownloadState.QUEUED)
                .setPersistedErrorCode(Optional.<MediaErrorCode>absent())
                .setHasNotifiedCompletion(false)
                .setUrl(Optional.<String>absent())
                .setFileSizeBytes(0)
                .setSessionId(Optional.<String>absent())
                .setActualRuntimeinMS(Optional.<Long>absent())
                .resetProgressTracking()
                .resetTimeToDownloadMetrics()
                .startDownloadTimer();
        return newDownloadBuilder;
    }

    /**
     * Moves the existing download to DELETE_REQUESTED and records the new download as the pending
     * change that replaces it once the deletion completes.
     */
    @Nonnull
    private Optional<UserDownload> redownloadWithNewConfig(
            @Nonnull final UserDownload existingDownload,
            @Nonnull final UserDownload newConfigDownload) {

        // The existing download moves to DELETE_REQUESTED first. The replacement only exists in
        // memory until the deletion job reports DELETED.
        Optional<UserDownload> deletingDownload = attemptStateTransition(
                existingDownload, UserDownloadState.DELETE_REQUESTED, Optional.<MediaErrorCode>absent());

        // Even a rejected request refreshes the current task, and the caller receives absent.
        if (!deletingDownload.isPresent()) {
            refreshCurrentTask();
            return Optional.absent();
        }
        final UserDownload deletingDownloadTask = deletingDownload.get();
        // The map links the DELETE_REQUESTED copy to its replacement, and updateDownloadState
        // consults it when the DELETED state arrives.
        mDownloadsPendingChange.put(deletingDownloadTask, newConfigDownload);
        // Only the deleting copy is persisted now. The replacement record is written later, in
        // updateDownloadState.
        mDownloadPersistance.update(deletingDownloadTask);
        
        // The returned value is the deleting copy, not the replacement; callers report their cause
        // against it.
        final UserDownload finalDownload = notifyStateUpdate(deletingDownloadTask);
        refreshCurrentTask();
        return Optional.of(finalDownload);
    }

    /**
     * If current download state is not completed, register ContentSessionEventListener to listen and report download progress.
     */
    private void registerListener(@Nonnull final UserDownload download, @Nonnull final ContentSession session) {
        // Both arguments must be non-null; the listener holds both.
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(session, "session");
        // Completed downloads need no tracking, so a session playing a DOWNLOADED title gets no
        // listener.
        if (download.getState() != UserDownloadState.DOWNLOADED) {
            session.setListener(new StreamingDownloadEventListener(this, 
                    download, session));
        }
    }

    /**
     * Releases the download's rights against the current set of all downloads, clears the DRM
     * asset id and record, and persists that copy. It then marks it errored with the given code.
     * markAsErrored may delete it instead when configuration lists the code. Callers pass a
     * freshly loaded copy and hold the executor lock.
     */
    private Optional<UserDownload> releaseRightsAndDisableDownload(
            @Nonnull final UserDownload download,
            @Nonnull final LicenseOperationCause licenseOperationCause,
            @Nonnull final RightsOperationCause rightsOperationCause,
            @Nonnull final MediaErrorCode mediaErrorCode,
            @Nonnull final MarkAsErroredCause markAsErroredCause) {
        // Ask the license helper to first release rights
        mUserDownloadLicenseHelper.releaseRights(download, mDownloadPersistance.getAllDownloads(),
                licenseOperationCause, rightsOperationCause);
        
        // Now remove the DRM references from the download
        final UserDownload.Builder updateAfterLicenseRemoval = UserDownload
                .newBuilder(download)
                .setDrmAssetId(Optional.<String> absent())
                .setDrmRecord(Optional.<DrmRecord> absent());

        // The DRM fields are cleared on the caller's copy; no latest-version reload happens here.
        final UserDownload updatedDownload = updateAfterLicenseRemoval.build();
        // The cleared copy is persisted before the error marking, so markWithErrorCode reloads a
        // copy without DRM fields.
        mDownloadPersistance.update(updatedDownload);
        // The report compares the copy before clearing with the cleared copy.
        mDownloadEventReporter.reportDrmRecordRemoved(download, updatedDownload);
        
        // Now mark the download as errored with the given error code, rendering it unplayable.
        return markAsErrored(updatedDownload, mediaErrorCode, markAsErroredCause);
    }
    
    /**
     * Reports SD card availability to metrics server.
     */
    private void reportSDCardAvailability() {
        // The caller must hold the executor lock.
        mExecutorLock.checkLocked("reportSDCardAvailability");
        // Nothing is reported without an SD slot.
        if (!mStorageHelper.isSDCardSlotPresent()) {
            return;
        }

        // Nothing is reported when no download lives on the SD card.
        final ImmutableSet<UserDownload> sdCardDownloads = mDownloadPersistance.getAllDownloads(new SDCardDownloadFilter());
        if (sdCardDownloads.isEmpty()) {
            return;
        }

        // One counter is incremented per call: NotKnown, Writable, ReadOnly or NotMounted, checked
        // in that order.
        if (!mStorageHelper.isExternalStorageStateKnown()) {
            Profiler.incrementCounter("Download:SDCardState:NotKnown");
        } else if (mStorageHelper.getExternalStoragePathIfWritable().isPresent()) {
            Profiler.incrementCounter("Download:SDCardState:Writable");
        } else {
            // A mounted, read-only card also reports SD_CARD_READ_ONLY against every SD card
            // download, since none of them can be written.
            if (mStorageHelper.getExternalStoragePath().isPresent()) {
                Profiler.incrementCounter("Download:SDCardState:ReadOnly");

                // The loop reports each SD card download once per call.
                for (UserDownload download : sdCardDownloads) {
                    mDownloadEventReporter.reportOperationWithCause(download, InternalErrorCause.SD_CARD_READ_ONLY);

                }
            } else {
                Profiler.incrementCounter("Download:SDCardState:NotMounted");
            }
        }
    }
    
    /**
     * Retry disk full errors if disk has free space available.
     */
    private void retryDiskFullErrorsIfNeeded(@Nonnull final UserDownload download) {
        // Takes the executor lock itself; both callers already hold it.
        final ProfiledLock.Key lockKey = mExecutorLock.lock("retryDiskFullErrorsIfNeeded");
        try {
            // Retries wait while another deletion is still queued, because that deletion's
            // completion runs this check again. A deleted download with a size of zero freed no
            // space, so nothing is retried.
            if (mDownloadQueueManager.getNextDeletion().isPresent() || (download.getFileSizeBytes() == 0)) {
                return;
            }
            
            // Every errored download is considered, whatever its owner or location.
            ImmutableSet<UserDownload> downloads = mDownloadPersistance.getAllDownloads();
            for (UserDownload erroredDownload : downloads) {
                if (erroredDownload.getState() == UserDownloadState.ERROR) {
                    // Only the four disk-full codes qualify. For example, an ERROR download with
                    // INTERNAL_DISK_FULL is retried, while one with FILE_MISSING is not.
                    if (DISK_FULL_ERRORS.contains(erroredDownload.getErrorCode().orNull())) {
                        retryIfPossible(erroredDownload);
                    }
                }
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }
    
    /**
     * Attempts to transition to retry a download.
     */
    private Optional<UserDownload> retryIfPossible(@Nonnull final UserDownload download) {
        // The caller must hold the executor lock. retry, retryDiskFullErrorsIfNeeded and
        // upsertToDrmPersistence all do.
        final Optional<UserDownload> latestVersion = getLatestVersion(download);
        if (!latestVersion.isPresent() || latestVersion.get().getState() != UserDownloadState.ERROR) {
            // Only downloads whose latest state is ERROR can be retried; anything else fails
            // weakly and returns absent.
            Preconditions2.failWeakly("Cannot retry a download that is not errored: %s", download);
            return Optional.absent();
        }

        final UserDownload downloadTask = latestVersion.get();
        // A MEDIA_EJECTED download is retried only once an external download directory exists
        // again.
        if (downloadTask.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED))) {
            final Optional<File> externalDownloadsDir = mStorageHelper.getExternalDownloadDir();
            if (!externalDownloadsDir.isPresent()) {
                return Optional.absent();
            }
        }
        
        // we attempt to transition to an idle state first (either waiting, paused, or queued)
        final Optional<UserDownload> idleDownloadOption = attemptTransitionToIdleState(downloadTask);
        // Being in ERROR, the download normally has an idle target. Absent here means the download
        // already sits in the chosen target state or the transition was rejected.
        if (!idleDownloadOption.isPresent()) {
            return Optional.absent();
        }

        // after we transition into the idle state, we will try to switch the location storage if applicable
        final UserDownload idleDownload = idleDownloadOption.get();
        // After the idle transition, the location may switch to the preferred one, which needs
        // zero progress. The consecutive retry count restarts at zero.
        final UserDownload retryingDownload = UserDownload.newBuilder(switchDownloadLocationIfApplicable(idleDownload).or(idleDownload))
                .resetCurrentConsecutiveRetryAttempt()
                .build();
        // The retried copy is persisted and announced, then the DownloadExecutor is refreshed so
        // it can start.
        mDownloadPersistance.update(retryingDownload);
        final UserDownload finalDownload = notifyStateUpdate(retryingDownload);
        refreshCurrentTask();
        return Optional.of(finalDownload);
    }

    /**
     * Update download location based on current download settings if applicable.
     * 
     * This only applies to:
     * - AIV downloads
     * - downloads in an idle incomplete state
     * - downloads that have NOT made progress
     * 
     * @return The updated download if applicable. If not applicable, then absent.
     */
    @Nonnull
    private Optional<UserDownload> switchDownloadLocationIfApplicable(@Nonnull final UserDownload userDownload) {
        // Downloads owned by packages that isAIVPackage rejects keep their location.
        if (!mAppUidManager.isAIVPackage(userDownload.getOwningAppPackageName())) {
            return Optional.absent();
        }

        // Only idle, untouched downloads move. For example, a QUEUED download at 0 percent can
        // switch, while one at 3 percent keeps its partly written location.
        if (!IDLE_INCOMPLETE_STATES.contains(userDownload.getState()) || userDownload.getPercentage() != 0f) {
            return Optional.absent();
        }
        
        // Both the configured preference and the best available absolute path come from
        // DownloadLocationConfig.
        final UserDownloadLocation preferredDownloadLocation = mDownloadLocationConfig.getPreferredDownloadLocation();

        // if this download wasn't configured to be downloaded on the preferred location, reconfigure and return updated copy
        if (preferredDownloadLocation != userDownload.getUserDownloadLocation()) {
            // The relative path comes from the title id, so the same title maps to the same folder
            // in either location.
            final File oldRelativeParticularStoragePath = mDownloadLocationConfig.getRelativePathFromTitleId(userDownload.getAsin());
            // The location actually used may differ from the preferred one, and its absolute path
            // is stored together with it.
            final Pair<UserDownloadLocation, File> downloadDestination = mDownloadLocationConfig.getBestAvailableAbsolutePath(preferredDownloadLocation, oldRelativeParticularStoragePath);
            return Optional.of(UserDownload.newBuilder(userDownload).setStoragePath(
                    downloadDestination.first, downloadDestination.second, Optional.of(oldRelativeParticularStoragePath))
                    .build());
        } else {
            // if this download was already configured to be downloaded on the preferred location, return nothing
            return Optional.absent();
        }
    }
    
    /**
     * Transitions the download to deleted state and removes its record.
     */
    private Optional<UserDownload> transitionToDeletedState(@Nonnull final UserDownload download) {
        // The caller need not hold the lock for the transition itself; the record removal below
        // takes it.
        Preconditions.checkNotNull(download, "download");

        // DELETED has an entry from every other state, so rejection here mostly means the record
        // is gone.
        final Optional<UserDownload> downloadTask = attemptStateTransition(
                download,
                UserDownloadState.DELETED,
                Optional.<MediaErrorCode>absent());

        // Absent is returned with only a warning; deleteLocked and delete then report nothing.
        if (!downloadTask.isPresent()) {
            DLog.warnf("DWNLD Cannot transition download state to DELETED");
            return Optional.absent();
        }

        // The lock covers removal, notification, disk-full retry and refresh, so no other executor
        // call runs between these steps.
        final ProfiledLock.Key lockKey = mExecutorLock.lock("transitionToDeletedState");
        try {
            // Removal marks the download unavailable, releases rights and re-enables the owning
            // app when its queue emptied.
            deleteDownloadRecord(downloadTask.get());

            // The notification carries the DELETED copy.
            final UserDownload finalDownloadTask = notifyStateUpdate(downloadTask.get());

            /*
             * When a file is deleted, disk space may have become available.
             * Retry downloads that failed because the disk was full.
             */
            retryDiskFullErrorsIfNeeded(download);

            // Deleting the current download may change what the DownloadExecutor should run next.
            refreshCurrentTask();
            return Optional.of(finalDownloadTask);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Updates the audioTrackMetadataList in the persisted download.
     *
     * @param download
     *            The download to update.
     * @param audioTrackMetadataList
     *            The list of available audio tracks for this download.
     */
    private void updateDownloadAudioTrackMetadataList(
            @Nonnull final UserDownload download,
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {
        // Called with the lock held by updateAudioTrackMetadataList. The update is persisted
        // without notifying listeners.
        mExecutorLock.checkLocked("updateDownloadAudioTrackMetadataList");
        
        // A download removed meanwhile is logged and skipped.
        final Optional<UserDownload> latestVersion = getLatestVersion(download);
        if (!latestVersion.isPresent()) {
            DLog.logf("DWNLD Not updating AudioTrackMetadata for download : %s since it is not present", download);
            return;
        }
        
        // Only the audio track list changes; every other field comes from the latest record.
        final UserDownload newDownload = UserDownload.newBuilder(latestVersion.get())
            .setAudioTrackMetadataList(audioTrackMetadataList)
            .build();
        mDownloadPersistance.update(newDownload);
    }

    /**
     * Updates the drmAssetId in the persisted download.
     * 
     * @param download The download to update.
     * @param drmAssetId The drm asset ID for the download.
     */
    private void updateDownloadDrmAssetId(final UserDownload download, final String drmAssetId) {
        // Reached from updateDrmAssetId and the streaming listener, both holding the lock.
        // Listeners are not notified.
        mExecutorLock.checkLocked("updateDownloadDrmAssetId");
        
        final Optional<UserDownload> latestVersion = getLatestVersion(download);
        if (!latestVersion.isPresent()) {
            DLog.logf("DWNLD Not updating DRM asset id for download : %s since it is not present", download);
            return;
        }
        
        // The asset id is stored on the latest record, replacing any earlier one.
        final UserDownload newDownload = UserDownload.newBuilder(latestVersion.get())
            .setDrmAssetId(Optional.of(drmAssetId))
            .build();
        mDownloadPersistance.update(newDownload);
    }

    /**
     * Updates fileSize in the persisted download
     *
     * @param download
     *            The download to update
     * @param fileSizeBytes
     *            updated file size for the download
     */
    private void updateDownloadFileSize(final UserDownload download, final long fileSizeBytes) {
        // Reached from updateFileSize and the streaming listener, both holding the lock. The size
        // is written without notification.
        mExecutorLock.checkLocked("updateDownloadFileSize");
        
        final Optional<UserDownload> latestVersion = getLatestVersion(download);
        if (!latestVersion.isPresent()) {
            DLog.logf("DWNLD Not updating fileSize for download : %s since it is not present", download);
            return;
        }
        
        // Replaces the size on the latest record; no check on the value is made.
        final UserDownload newDownload = UserDownload.newBuilder(latestVersion.get())
            .setFileSizeBytes(fileSizeBytes)
            .build();
        mDownloadPersistance.update(newDownload);
    }

    /**
     * Updates the progress of the specified download in the database and notifies the application
     * of the progress.  The progress is only persisted when its rounded value changes.
     */
    private void updateDownloadProgress(@Nonnull final UserDownload download,
            @Nonnull final ContentSession contentSession,
            long startTimeNs, long endTimeNs) {
        // Reached from updateProgress and the streaming listener, both holding the lock.
        mExecutorLock.checkLocked("updateDownloadProgress");

        final Optional<UserDownload> latestVersion = getLatestVersion(download);
        // Progress for a download no longer persisted is reported as unexpected and dropped.
        if (!latestVersion.isPresent()) {
            mDownloadEventReporter.reportOperationWithCause(download, InternalErrorCause.UNEXPECTED_DOWNLOAD_PROGRESS);
            return;
        }

        final UserDownload downloadTask = latestVersion.get();
        // While an ejected download has no external directory to write to, its progress is
        // ignored.
        if (downloadTask.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED)) &&
                !mStorageHelper.getExternalDownloadDir().isPresent()) {
            return;
        }
        
        // Progress updates are only expected while downloading.
        if (downloadTask.getState() != UserDownloadState.DOWNLOADING) {
            // Progress only counts while DOWNLOADING; other states fail weakly and nothing is
            // written.
            Preconditions2.failWeakly("Received unexpected progress update for download %s that is in state %s",
                    downloadTask, downloadTask.getState());
            return;
        }

        // The fragment's start and end times are only logged; progress is computed from the
        // session totals below.
        DLog.devf("DWNLD fragment downloaded for %s, Start time: %s nanoseconds end time %s nanoseconds",
                downloadTask, startTimeNs, endTimeNs);

        // The URL and session id recorded below come from this session's context.
        final ContentSessionContext contentSessionContext = contentSession.getContext();
        final ContentUrl contentSessionContextUrl = contentSessionContext.getContentUrl();

        // Progress is the percentage of the runtime downloaded from position zero, counted in
        // whole seconds. For example, a 3600-second title with 900.7 seconds downloaded gives 900
        // seconds and 25.0 percent.
        final float runtimeInSeconds = (float) contentSessionContext.getDuration().getTotalSeconds();
        final float downloadedSeconds = TimeUnit.NANOSECONDS.toSeconds(contentSession
                .getDownloadedTimeAfterPositionInNanos(START_POSITION));
        // The division is done in float, so fractional percentages survive until the rounding
        // check below.
        final float downloadProgress = ((100.0f * downloadedSeconds) / runtimeInSeconds);

        final ProgressMilestone newProgress;
        // The milestone depends on whether playback could start from position zero now, not on the
        // percentage.
        if (contentSession.getReadyToWatch().canStartWatchingFromTimeInNanos(START_POSITION).isReadyToWatch()) {
            newProgress = ProgressMilestone.READY_TO_WATCH;
        } else {
            newProgress = ProgressMilestone.NOT_READY_TO_WATCH;
        }

        // Besides progress, the URL, session id, actual runtime in milliseconds, total needed size
        // and active duration are refreshed from the session.
        final UserDownload updatedDownload = UserDownload.newBuilder(downloadTask)
            .updateProgress(newProgress, downloadProgress)
            .setUrl(Optional.of(contentSessionContextUrl.getUrl()))
            .setSessionId(contentSessionContextUrl.getSessionId())
            .setActualRuntimeinMS(Optional.of(contentSessionContext.getDuration().getTotalMilliseconds()))
            .setFileSizeBytes(contentSession.getTotalNeededSizeInBytes())
            .incrementExecutionActiveDurationFromLastTimeOfActivity()
            .build();

        // notify app if readyToWatch milestone reached
        final boolean justEnteredReadyToWatch = !downloadTask.isReadyToWatch() &&
                    updatedDownload.isReadyToWatch(); // just entered READY_TO_WATCH state
        
        // The ready-to-watch event is reported once, on the fragment that crosses into
        // READY_TO_WATCH.
        if (justEnteredReadyToWatch) {
            DLog.logf("DWNLD Download just became ready to watch: %s", updatedDownload);
            mDownloadEventReporter.reportDownloadReadyToWatch(updatedDownload);
        }

        /*
         * We only update the download if it just entered the READY_TO_WATCH state, its previous
         * progress was zero, or its percentage rounds to a different value.
         */
        if (downloadTask.getPercentage() == 0f
                || justEnteredReadyToWatch
                || (int) updatedDownload.getPercentage() != (int) downloadTask.getPercentage()) {
            // Writes are throttled to changes in the whole-number percentage. For example, 25.4 to
            // 25.9 is not persisted, while 25.9 to 26.1 is. The first update from zero and the
            // ready-to-watch crossing are always written.
            mDownloadPersistance.update(updatedDownload);
            // notify listener of progress or readyToWatch callback
            mDownloadNotifier.notifyProgressUpdate(updatedDownload);
        }
    }

    /**
     * Updates the state of the specified download in the database and notifies the application  
     * of the state.
     */
    private void updateDownloadState(
            @Nonnull final UserDownload download,
            @Nonnull final DownloadableState state,
            @Nonnull Optional<MediaErrorCode> mediaErrorCode) {
        
        // Reached from updateState and the streaming listener, both holding the executor lock.
        mExecutorLock.checkLocked("updateDownloadState");

        // if external storage is removed (i.e. sdcard removed), then ignore any download state updates
        if (download.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED)) &&
                !mStorageHelper.getExternalDownloadDir().isPresent()) {
            // While an ejected download's external directory is missing, state reports for it are
            // dropped.
            return;
        }

        /*
         * If the download was deleted to be re-downloaded with a new config, the pending download
         * replaces it and its state is applied instead.
         */
        final UserDownload pendingDownload = mDownloadsPendingChange.get(download);
        // When DELETED arrives for a download with a pending replacement, the replacement takes
        // over. For example, after changeQuality the replacement is QUEUED with the new quality,
        // so the target becomes QUEUED instead of DELETED.
        final boolean deletedReceivedDuringDeferredRedownload = downloadableStateToUserDownloadState(state) == UserDownloadState.DELETED
                && pendingDownload != null;
        
        final UserDownloadState newDownloadState;
        // The replacement is persisted and announced first, and its state and error code become
        // the target for the steps below.
        if (deletedReceivedDuringDeferredRedownload) {
            mDownloadsPendingChange.remove(download);
            mDownloadPersistance.update(pendingDownload);
            newDownloadState = pendingDownload.getState();
            // The error code is taken from the replacement, so a deleteWithErrorCode replacement
            // carries its code into the ERROR branch.
            mediaErrorCode = pendingDownload.getErrorCode();
            notifyStateUpdate(pendingDownload);
        } else {
            newDownloadState = downloadableStateToUserDownloadState(state);
        }

        Optional<UserDownload> downloadTask;
        // An error state needs a code; a missing one falls back to DOWNLOAD_UNKNOWN_ERROR.
        if (newDownloadState == UserDownloadState.ERROR) {
            /*
             * We must have some MediaErrorCode associated with a download state transitioning into
             * the error state.
             */
            Preconditions2.checkStateWeakly(mediaErrorCode.isPresent(),
                    "Download has hit an error without explicit error code: %s", download);
            
            // handleLicenseError acts only on DOWNLOAD_NOT_OWNED, deleting the download or
            // disabling it per configuration. Any other code returns absent and falls through to
            // the plain transition.
            downloadTask = handleLicenseError(
                    download,
                    mediaErrorCode.or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR));
            
            if (!downloadTask.isPresent()) {
                // The fallback ERROR transition always has a present code.
                downloadTask = attemptStateTransition(download, UserDownloadState.ERROR,
                        Optional.of(mediaErrorCode.or(StandardErrorCode.DOWNLOAD_UNKNOWN_ERROR)));
            }

        } else if (newDownloadState == UserDownloadState.DOWNLOADED) {
            // Check if the download has issues preventing it from transitioning into complete
            final Optional<UserDownload> latestVersion = getLatestVersion(download);
            // Completion is checked in order: not ready to watch, then unmet license refresh
            // prerequisites, then an error on the DRM record. The first failing check becomes the
            // ERROR code; otherwise the download becomes DOWNLOADED.
            if (latestVersion.isPresent()) {
                final UserDownload updated = latestVersion.get();
                // A null result from the prerequisite check means the license could be refreshed.
                final DownloadExecutionErrorCode potentialPrereqsError =
                        UserDownloadLicenseHelper.checkRefreshLicensePrerequisites(updated);

                Optional<MediaErrorCode> optionalErrorCode = Optional.absent();
                if (!updated.isReadyToWatch()) {
                    optionalErrorCode = Optional.<MediaErrorCode> of(
                            DownloadExecutionErrorCode.NOT_READY_TO_WATCH);
                } else if (potentialPrereqsError != null) {
                    optionalErrorCode = Optional.<MediaErrorCode> of(potentialPrereqsError);
                } else if (updated.getDrmRecord().get().getErrorCode() != null) {
                    // A DRM record that carries an error turns the completion into an ERROR with
                    // that code.
                    optionalErrorCode = Optional.<MediaErrorCode> of(
                            updated.getDrmRecord().get().getErrorCode());
                }

                // The transition uses the reloaded copy, so the ERROR target always comes with its
                // code.
                downloadTask = attemptStateTransition(updated,
                        optionalErrorCode.isPresent() ? UserDownloadState.ERROR : newDownloadState,
                                optionalErrorCode);
            } else {
                downloadTask = Optional.absent();
            }
        } else if (IDLE_INCOMPLETE_STATES.contains(newDownloadState)) {
            // For idle targets, the mapped state only signals idleness; the actual state comes
            // from the enabled and pause status. For example, a job reporting QUEUED while a pause
            // token is held makes the download WAITING.
            downloadTask = attemptTransitionToIdleState(download);
        } else {
            // The remaining targets are DELETING and DELETED, which carry no error code.
            downloadTask = attemptStateTransition(download, newDownloadState, Optional.<MediaErrorCode>absent());
        }

        // Nothing is written or announced when no transition happened.
        if (downloadTask.isPresent()) {
                
            final UserDownload newDownload = downloadTask.get();
            // clean up after an actually deleted download and update everything else
            if (newDownload.getState() == UserDownloadState.DELETED) {
                // A DELETED result removes the record and may retry disk-full errors now that
                // space was freed.
                deleteDownloadRecord(newDownload);

                // When a file is deleted, disk space may have become available.
                // Retry downloads that failed because the disk was full.
                retryDiskFullErrorsIfNeeded(download);

            } else {
                // Every other result is persisted before the notification below.
                mDownloadPersistance.update(newDownload);
            }
            // Listeners hear about deletions and other transitions alike.
            notifyStateUpdate(newDownload);
        }
    }

    /**
     * Updates downloads with the preferred download location.
     */
    private void updateDownloadsWithPreferredDownloadLocation() {
        // Takes the executor lock itself; callers may already hold it.
        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateDownloadsWithPreferredDownloadLocation");
        try {
            // Each persisted download is checked; only eligible idle, untouched ones change.
            for (UserDownload download : mDownloadPersistance.getAllDownloads()) {
                // Absent means the download stays where it is, either ineligible or already at the
                // preferred location.
                Optional<UserDownload> updatedDownload = switchDownloadLocationIfApplicable(download);
    
                // If this download has an updated download, persist it
                if (updatedDownload.isPresent()) {
                    // Relocated downloads are persisted without notification; their state does not
                    // change.
                    mDownloadPersistance.update(updatedDownload.get());
                }
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Moves all downloads in an idle incomplete state to the idle state determined by the current
     * enabled status and pause status.
     */
    private void updateIdleDownloadsBasedOnQueueStatus(@Nonnull final Cause updateCause) {
        // Takes the lock itself; pause, resume, enable and disable call it while holding the lock.
        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateIdleDownloadsBasedOnQueueStatus");
        try {
            // Every persisted download is checked, regardless of which app changed status.
            for (UserDownload download : mDownloadPersistance.getAllDownloads()) {
                // only transition if we're in an idle state
                if (!IDLE_INCOMPLETE_STATES.contains(download.getState())) {
                    continue;
                }
    
                // Each idle download moves to PAUSED, WAITING or QUEUED according to its app's
                // enabled flag and the tokens now held.
                final Optional<UserDownload> resumedDownload = attemptTransitionToIdleState(download);
                
                // only if a valid transition occurred, we log metrics
                if (resumedDownload.isPresent()) {
                    // The cause is reported against the transitioned copy before it is persisted
                    // and announced.
                    mDownloadEventReporter.reportOperationWithCause(resumedDownload.get(), updateCause);                
                    mDownloadPersistance.update(resumedDownload.get());
                    UserDownload postDownload = notifyStateUpdate(resumedDownload.get());

                    // For downloads that pass isReadyNowDownload, the facilitator hears the
                    // resulting state: PAUSED as paused, QUEUED as in progress; WAITING sends
                    // nothing.
                    if (mReadyNowFacilitator.isReadyNowDownload(postDownload)) {
                        if (postDownload.getState() == UserDownloadState.PAUSED) {
                            mReadyNowFacilitator.reportStatus(postDownload, ReportState.DOWNLOAD_PAUSED);
                        } else if (postDownload.getState() == UserDownloadState.QUEUED) {
                            mReadyNowFacilitator.reportStatus(postDownload, ReportState.DOWNLOAD_IN_PROGRESS);
                        }
                    }
                } else {
                    // Even if no transition occurred, report the cause while paused
                    if (!getPauseStatus().isEmpty()) {
                        // With any pause token held, the cause is reported even when the state did
                        // not change.
                        mDownloadEventReporter.reportOperationWithCause(download, updateCause);
                    }
                }
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Updates the time to download metrics of the queued downloads when the queue order may have
     * changed.
     */
    private void updateTimeToDownloadMetricsOnQueueOrderingChange(){
        // Takes the executor lock itself; callers may already hold it.
        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateTimeToDownloadMetricsOnQueueOrderingChange");
        try {
            UserDownload previousHeadDownload = null;
            UserDownload updatedDownload = null;

            // Only the current user's download queue is updated.
            final ImmutableList<UserDownload> currentQueueSnapshot = mDownloadQueueManager.getDownloadQueueSnapshot(mIdentity.getHouseholdInfo().getCurrentUser());
            if (currentQueueSnapshot.isEmpty()){
                return;
            }

            // The head of the queue is handled apart from the others, since it is the one being
            // worked on.
            previousHeadDownload = currentQueueSnapshot.get(0);

            // A head that already has a queued timestamp adds its queued time. Otherwise, if its
            // app is disabled, the time since the last activity counts as disabled.
            if (previousHeadDownload.getTimeToDownloadMetrics().getLastQueuedTimestampMs().isPresent()) {
                updatedDownload = UserDownload
                        .newBuilder(previousHeadDownload)
                        .incrementQueuedTime()
                        .build();
                mDownloadPersistance.update(updatedDownload);
            } else if (!mDownloadEnabledStatus.isDownloadEnabled(previousHeadDownload.getOwningAppPackageName())) {
                // This branch covers a head of a disabled app whose time was never stamped as
                // queued.
                updatedDownload = UserDownload
                        .newBuilder(previousHeadDownload)
                        .incrementExecutionDisabledDurationFromLastTimeOfActivity()
                        .build();
                mDownloadPersistance.update(updatedDownload);
            }

            // the remaining downloads are marked as queued
            for (int i = 1; i < currentQueueSnapshot.size(); i++){
                // Downloads after the head are stamped as queued once; already stamped ones are
                // skipped so their wait is not counted twice.
                UserDownload value = currentQueueSnapshot.get(i);
                // Already stamped downloads keep their earlier timestamp.
                if (value.getTimeToDownloadMetrics().getLastQueuedTimestampMs().isPresent()){
                    continue;
                }
                final UserDownload.Builder updateBuilder = UserDownload
                        .newBuilder(value);

                // Before stamping, the elapsed time is charged to the matching bucket: active
                // while DOWNLOADING, disabled when the app is disabled, otherwise inactive.
                if (value.getState() == UserDownloadState.DOWNLOADING) {
                    updateBuilder.incrementExecutionActiveDurationFromLastTimeOfActivity();
                } else if (!mDownloadEnabledStatus.isDownloadEnabled(value.getOwningAppPackageName())) {
                    updateBuilder.incrementExecutionDisabledDurationFromLastTimeOfActivity();
                } else {
                    updateBuilder.incrementExecutionInactiveDurationFromLastTimeOfActivity();
                }

                // The queued timestamp is set, so the next ordering change adds queued time
                // instead of re-charging these buckets.
                updatedDownload = updateBuilder
                        .setLastQueuedTime()
                        .build();
                mDownloadPersistance.update(updatedDownload);
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Re-downloads a download with a new quality and audio format. The current copy is queued for
     * deletion, and a replacement in the same medium takes over when the deletion finishes.
     * Deleting or deleted downloads are refused, and an unchanged request returns the current copy
     * without work.
     */
    @Nonnull
    public Optional<UserDownload> changeQuality(@Nonnull final UserDownload downloadToUpdate,
                                                @Nonnull final MediaQuality changedQuality,
                                                @Nonnull final AudioFormat changedAudioFormat,
                                                @Nonnull final ChangeQualityCause cause) {
        // The latch must be complete before any state is read.
        mInitializationLatch.checkInitialized();
        final ProfiledLock.Key lockKey = mExecutorLock.lock("changeQuality");
        try {
            
            // The latest record decides whether the change is allowed.
            final Optional<UserDownload> latestVersion = getLatestVersion(downloadToUpdate);
            // Downloads in DownloadQueueFactory.DELETE_STATES cannot change quality; the weak
            // check flags them and absent is returned.
            final boolean validStateTransition = latestVersion.isPresent()
                    && !DownloadQueueFactory.DELETE_STATES.contains(latestVersion.get().getState());
            Preconditions2.checkStateWeakly(validStateTransition,
                    "Cannot change quality for a download that is deleting or deleted: %s", downloadToUpdate);
            if (!validStateTransition) {
                return Optional.absent();
            }
            
            final UserDownload downloadTask = latestVersion.get();
            
            // If no change is needed, don't do anything.
            if (downloadTask.getDownloadQuality().equals(changedQuality) &&
                    downloadTask.getAudioFormat().equals(changedAudioFormat)) {
                // The same quality and audio format return the current record with nothing
                // reported or enabled.
                return Optional.of(downloadTask);
            }
            
            // Re-download with the new quality in the same storage medium as before.
            final File oldRelativeParticularStoragePath = mDownloadLocationConfig.getRelativePathFromTitleId(downloadTask.getAsin());
            // The medium stays the download's current one, falling back per the location
            // configuration when it is unavailable.
            final Pair<UserDownloadLocation, File> downloadDestination = mDownloadLocationConfig.getBestAvailableAbsolutePath(downloadTask.getUserDownloadLocation(), oldRelativeParticularStoragePath);

            // The replacement starts QUEUED, from scratch, with the new quality, audio format and
            // recomputed storage path.
            final UserDownload newDownload = recreateWithNewConfig(downloadTask)
                    .setDownloadQuality(changedQuality)
                    .setAudioFormat(changedAudioFormat)
                    .setStoragePath(downloadDestination.first, downloadDestination.second, Optional.of(oldRelativeParticularStoragePath))
                    .build();
            // The returned copy is the DELETE_REQUESTED one; the replacement appears once the
            // deletion job reports DELETED.
            final Optional<UserDownload> updatedDownload = redownloadWithNewConfig(downloadTask, newDownload);

            if (updatedDownload.isPresent()) {
                // The owning app is enabled so the replacement can download once it appears; the
                // change is then reported.
                enable(EnableCause.USER_CHANGE_QUALITY, updatedDownload.get().getOwningAppPackageName());
                mDownloadEventReporter.reportOperationWithCause(updatedDownload.get(), cause);
            }
            return updatedDownload;
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Lets StreamingDownloadEventListener assert that the caller holds the executor lock.
     */
    @VisibleForTesting
    void checkLocked() {
        mExecutorLock.checkLocked("checkLocked");
    }

    /**
     * Deletes under the executor lock. deleteLocked either removes the download at once or queues
     * its deletion. A present result also records a cancel for its title id and reports the cause.
     */
    public Optional<UserDownload> delete(@Nonnull final UserDownload download,
                                         @Nonnull final DeletionCause cause) {

        // The latch must be complete; the download itself is not null-checked here.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        
        Optional<UserDownload> updatedDownload = Optional.absent();
        ProfiledLock.Key lockKey = mExecutorLock.lock("delete");
        try {
            // A ReadyNow, idle or untouched download becomes DELETED; any other becomes
            // DELETE_REQUESTED.
            updatedDownload = deleteLocked(download, cause);
            if (updatedDownload.isPresent()) {
                // The cancel is recorded by title id, so a queued-in-session notification for that
                // title can be withdrawn.
                mQueuedInSessionNotificationManager.addCancel(updatedDownload.get().getAsin());
                mDownloadEventReporter.reportOperationWithCause(updatedDownload.get(), cause);
            }
            // Queue timing is updated even when nothing was deleted.
            updateTimeToDownloadMetricsOnQueueOrderingChange();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
        return updatedDownload;
    }

    /**
     * Public API to delete a display message from a {@link UserDownload}'s DownloadDisplayMessages list
     *
     * @param download the download to modify
     * @param location the location of the desired DownloadDisplayMessage
     */
    public void deleteDisplayMessage(@Nonnull final UserDownload download,
                                     @Nonnull final DownloadDisplayMessage.MessageLocation location) {
        // Both arguments are required; the lock is taken only when there is something to remove.
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(location, "location");

        // This ends up holding the last message found at the location, if any.
        DownloadDisplayMessage toBeRemovedUserDisplayMessage = null;
        final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages = download.getDownloadDisplayMessages();
        final ImmutableList.Builder<DownloadDisplayMessage> displayMessagesToKeep = new ImmutableList.Builder<>();

        // The caller's message list is split by location. Every message at the location is dropped
        // from the kept list, but only the last one is passed on as removed. For example, for [A
        // at X, B at Y, C at X], B is kept and C is the removed message.
        for (DownloadDisplayMessage displayMessage : downloadDisplayMessages) {
            if (!displayMessage.getLocation().equals(location)) {
                displayMessagesToKeep.add(displayMessage);
            } else {
                toBeRemovedUserDisplayMessage = displayMessage;
            }
        }

        // When no message is at the location, nothing is locked or written.
        if (toBeRemovedUserDisplayMessage != null) {
            final ProfiledLock.Key lockKey = mExecutorLock.lock("deleteDisplayMessage");
            try {
                // The record must still exist; the kept list itself comes from the caller's copy.
                Optional<UserDownload> latestVersion = getLatestVersion(download);

                if (!latestVersion.isPresent()) {
                    DLog.logf("DWNLD No download is found to update");
                    return;
                }

                // The latest record gets the kept messages, and persistence is asked to delete the
                // removed one.
                final UserDownload persistedDownload = UserDownload.newBuilder(latestVersion.get())
                        .setDownloadDisplayMessages(displayMessagesToKeep.build())
                        .build();

                mDownloadPersistance.deleteDisplayMessages(persistedDownload, toBeRemovedUserDisplayMessage);
            } finally {
                mExecutorLock.unlock(lockKey);
            }
        }
    }

    /**
     * Deletes a download synchronously.  The download executor is paused while the deletion is
     * started, and this method waits for the record removal to complete.
     */
    void deleteSync(@Nonnull final UserDownload download,
                    @Nonnull final DeletionCause cause) {
        // Used by handleAvMarketplaceChange. The caller waits until the record removal finishes.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");
        
        ListenableFuture<UserDownload> deleteFuture;
        final ProfiledLock.Key lockKey = mExecutorLock.lock("deleteSync");
        try {
            
            // The download goes straight to DELETED, skipping the deletion queue.
            final Optional<UserDownload> updatedDownload = attemptStateTransition(
                    download,
                    UserDownloadState.DELETED,
                    Optional.<MediaErrorCode>absent());
            
            // When the transition is rejected, nothing is paused, deleted or reported.
            if (!updatedDownload.isPresent()) {
                return;
            }
            
            // A pause token is held while the deletion starts, so idle downloads become WAITING
            // during that time.
            final PauseToken pauseToken = pause(PauseCause.SYNCHRONOUS_DOWNLOAD_DELETION);
            // Rights release and record removal start here; the future is awaited after the lock
            // is released.
            deleteFuture = deleteDownloadRecord(updatedDownload.get());
            notifyStateUpdate(updatedDownload.get());
            // The token is released right after the deletion starts, so idle downloads return to
            // QUEUED or PAUSED.
            resume(pauseToken);
            mDownloadEventReporter.reportOperationWithCause(download, cause);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
        
        try {
            // Waiting happens outside this method's lock hold. Interruption and execution failures
            // are only logged, and the method then returns normally.
            deleteFuture.get();
        } catch (InterruptedException e) {
            DLog.warnf("DWNLD Throwing Interrupted exception when deleting download:%s", download);
        } catch (ExecutionException e) {
            DLog.warnf("DWNLD Throwing Execution exception when deleting download:%s", download);
        }
    }

    /**
     * The latch must be complete and both arguments non-null.
     */
    public void disable(final DisableCause disableCause, @Nonnull final String owningAppPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(disableCause, "cause");
        Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("disable");
        try {
            DLog.logf("DWNLD Disabling the download executor for app %s, cause %s", owningAppPackageName, disableCause);
            // Timing metrics are updated before the flag changes, so the time so far is charged to
            // the previous enabled state.
            updateTimeToDownloadMetricsOnQueueOrderingChange();
            // Disabling is per owning package; other apps' downloads are unaffected.
            mDownloadEnabledStatus.setDownloadEnabledFlag(owningAppPackageName, false);
            // Idle downloads of this app move to PAUSED, and the cause is reported.
            updateIdleDownloadsBasedOnQueueStatus(disableCause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Mirror of disable: metrics first, then the flag, then idle downloads and the current task.
     */
    public void enable(@Nonnull final EnableCause enableCause, @Nonnull final String owningAppPackageName) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(enableCause, "cause");
        Preconditions.checkNotNull(owningAppPackageName, "owningAppPackageName");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("enable");
        try {
            DLog.logf("DWNLD Enabling the download executor for app %s, cause %s", owningAppPackageName, enableCause);
            // Charging time before the flag flips keeps disabled time out of the inactive bucket.
            updateTimeToDownloadMetricsOnQueueOrderingChange();
            // With the flag set, idle downloads of this app become QUEUED or WAITING depending on
            // outstanding pause tokens.
            mDownloadEnabledStatus.setDownloadEnabledFlag(owningAppPackageName, true);
            updateIdleDownloadsBasedOnQueueStatus(enableCause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Returns the unique set of all drm persistence information known to the implementation.
     * Blocks until the media components are initialized.
     * 
     * @return A set of DrmPersistenceInfo.
     */
    public ImmutableSet<DrmPersistenceInfo> getAllRecords() {
        // Blocks without interruption until media initialization completes, because the license
        // helper is assigned then.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        return mUserDownloadLicenseHelper.convertToDrmPersistenceInfo(mDownloadPersistance.getAllDownloads());
    }

    /**
     * Retrieves the drm persistence information for the given drmAssetId.
     * Blocks until the media components are initialized.
     * 
     * @param drmAssetId the asset Id
     * @return A set of DrmPersistenceInfo.
     */
    public ImmutableSet<DrmPersistenceInfo> getFromDrmPersistence(@Nonnull final String drmAssetId) {
        // Like getAllRecords, but only for the given asset id.
        mInitializationLatchMedia.waitOnInitializationUninterruptibly();
        
        return mUserDownloadLicenseHelper.convertToDrmPersistenceInfo(mDownloadPersistance.getAllDownloads(), drmAssetId);
    }

    /**
     * Retrieves the most recent version of the UserDownload in the persisted database and performs
     * a fail-weak check against the passed in download.
     * 
     * @param download The outdated UserDownload
     * @return The most recently persisted UserDownload or empty if not present.
     */
    @VisibleForTesting
    Optional<UserDownload> getLatestVersion(@Nonnull final UserDownload download) {
        // Lookup goes through persistence; a missing record triggers a weak failure and absent is
        // returned.
        final Optional<UserDownload> freshDownloadOptional = mDownloadPersistance.getPersistedDownload(download);
        // Every missing record is flagged, so callers that expect absence still see a weak
        // failure.
        Preconditions2.checkStateWeakly(freshDownloadOptional.isPresent(),
                                        "Attempting an update for a download that is not in persistence: %s", download);
        return freshDownloadOptional;
    }

    /**
     * The latch must be complete. The causes are read under the lock, so the set is consistent
     * with concurrent pause and resume calls.
     */
    public ImmutableSet<PauseCause> getPauseStatus() {
        mInitializationLatch.checkInitialized();
        final ProfiledLock.Key lockKey = mExecutorLock.lock("getPauseStatus");
        try {
            // The returned set holds the causes of all tokens currently vended.
            return mPauseTokenVendor.getVendedTokenCauses();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Handles a marketplace change for one user. Each of that account's downloads is deleted
     * synchronously when isFreetimePackage accepts its owner; otherwise it loses its rights and is
     * errored with AV_MARKETPLACE_CHANGE.
     */
    public void handleAvMarketplaceChange(@Nonnull final User marketplaceChangeUser) {
        final ProfiledLock.Key lockKey = mExecutorLock.lock("handleAvMarketplaceChange");
        try {
            // Downloads of other accounts are skipped.
            for (final UserDownload download : mDownloadPersistance.getAllDownloads()) {
                if (!download.getOwnerId().equals(marketplaceChangeUser.getAccountId())) {
                    continue;
                }
                
                if (AppUidManager.isFreetimePackage(download.getOwningAppPackageName())) {
                    // deleteSync waits for the record removal while this method still holds the
                    // executor lock.
                    deleteSync(download, DeletionCause.AUTOMATIC_MARKETPLACE_CHANGE);
                } else {
                    // AV_MARKETPLACE_CHANGE is an allowed ERROR override, so already errored
                    // downloads are re-marked with it.
                    releaseRightsAndDisableDownload(
                            download,
                            LicenseOperationCause.LICENSE_REMOVED_AV_MARKETPLACE_CHANGE,
                            RightsOperationCause.RIGHTS_RELEASED_AV_MARKETPLACE_CHANGE,
                            DownloadErrorCode.AV_MARKETPLACE_CHANGE,
                            MarkAsErroredCause.APP_MARK_ERRORED_AV_MARKETPLACE_CHANGED);
                }
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }
    
    /**
     * Acts only on DOWNLOAD_NOT_OWNED; every other code returns absent at once and the caller
     * handles it.
     */
    public Optional<UserDownload> handleLicenseError(
            @Nonnull final UserDownload download,
            @Nonnull final MediaErrorCode mediaErrorCode) {
        
        // The check compares references against the single DOWNLOAD_NOT_OWNED constant.
        if (mediaErrorCode != ServiceErrorCode.DOWNLOAD_NOT_OWNED) {
            return Optional.absent();
        }
        
        final ProfiledLock.Key lockKey = mExecutorLock.lock("handleLicenseError");
        try {
            //make sure the download is found and pull the latest version from persistence.
            final UserDownload updatedDownload = (UserDownload)getLatestVersion(download).orNull();
            // A download no longer persisted is a logged no-op.
            if (updatedDownload == null) {
                DLog.logf("DWNLD handleLicenseError() no-op - updated download not found; download: %s", download);
                return Optional.absent();
            }
                
            // Configuration chooses between deleting the download and keeping it but unplayable.
            if (mConfig.shouldDeleteOnDownloadNotOwned()) {
                DLog.logf("DWNLD handleLicenseError() - received error %s with instruction to delete download: %s",
                        mediaErrorCode, updatedDownload);
                // The delete path applies the usual immediate or deferred deletion, and reports
                // PRS_DELETE.
                return delete(updatedDownload, DeletionCause.PRS_DELETE);
            } else {
                DLog.logf("DWNLD handleLicenseError() - received error %s with instruction to render download unplayable: %s",
                        mediaErrorCode, updatedDownload);
                // The disable path releases rights, clears DRM fields and errors the download with
                // the received code.
                return releaseRightsAndDisableDownload(
                        updatedDownload,
                        LicenseOperationCause.LICENSE_REMOVED_PRS_DIRECTIVE,
                        RightsOperationCause.RIGHTS_RELEASED_PRS_DIRECTIVE,
                        mediaErrorCode,
                        MarkAsErroredCause.PRS_RENDER_UNPLAYABLE);
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }
    
    /**
     * Initializes the executor based on cached state and pending (partial/corrupted) downloads.
     */
    public void initialize() {
        // The latch starts here and completes below; methods that check it may only be called
        // after complete.
        mInitializationLatch.start(120L, TimeUnit.SECONDS);

        // Initialize download enabled status.
        mDownloadEnabledStatus.initialize(mContext);

        // check availability for all downloads first
        final ImmutableSet<String> accessibleDownloads = getAllAvailableDownloadKeys();
        // The availability cache is seeded from all records and the SD card keys found before any
        // lock was taken.
        mUserDownloadAvailabilityCache.initialize(mDownloadPersistance.getAllDownloads(), accessibleDownloads);
        // The queue manager is initialized before locations are updated and internal downloads are
        // checked.
        mDownloadQueueManager.initialize(mContext);
        // Idle untouched downloads move to the preferred location before the internal availability
        // check.
        updateDownloadsWithPreferredDownloadLocation();

        // Check internal download availability.
        checkInternalDownloadAvailabilityDuringInitialization();

        // The latch must complete before pause below, which checks it, and before the listeners
        // that call other checked methods are registered.
        mInitializationLatch.complete();
        
        // From now on, location setting changes relocate eligible downloads.
        mDownloadLocationConfig.registerOnSettingChangeListener(new OnDownloadLocationChangedListener());

        /*
         * Pause the executor until the media system has been initialized.
         */
        ProfiledLock.Key lockKey = mExecutorLock.lock("pauseExecutionUntilMediaSystemInitializes");
        try {
            // This token stays held until initializeWithMediaComponents releases it, so idle
            // downloads stay WAITING, or PAUSED for disabled apps, until media components exist.
            mMediaSystemPauseToken = Optional.of(pause(PauseCause.EXTERNAL_STORAGE_STATE_UNKNOWN));
        } finally {
            mExecutorLock.unlock(lockKey);
        }

        // An unknown storage state adds a second token, which is released by the first available
        // or unavailable event.
        if (!mStorageHelper.isExternalStorageStateKnown()) {
            onExternalStorageStateUnknown();
        }
        
        // register mount/unmount listener to be notified when the storage state changes.
        mStorageHelper.addExternalStorageStatusChangeListener(new OnExternalStorageMountListener());
        // When the state is already known, the matching handler runs once now, since the listener
        // only reports later changes.
        if (mStorageHelper.isExternalStorageStateKnown()) {
            if (mStorageHelper.getExternalDownloadDir().isPresent()) {
                onExternalStorageAvailable();
            } else {
                onExternalStorageUnavailable();
            }
        }
    }

    /**
     * Initializes the media components and resumes the executor paused by {@link #initialize()}.
     * @param downloadExecutorFactory executor factory
     * @param pluginProviders plugins list
     * @param licenseHelper license helper
     */
    public void initializeWithMediaComponents(@Nonnull final DownloadExecutorFactory downloadExecutorFactory,
            @Nonnull ImmutableList<Provider<? extends ContentFetcherPlugin>> pluginProviders,
            @Nonnull final UserDownloadLicenseHelper licenseHelper) {

        // Factory and plugins are checked; the license helper is checked when it is assigned.
        Preconditions.checkNotNull(downloadExecutorFactory, "downloadExecutorFactory");
        Preconditions.checkNotNull(pluginProviders, "pluginProviders");

        // make sure base initialization is done
        mInitializationLatch.checkInitialized();

        // The media latch starts only after base initialization has completed.
        mInitializationLatchMedia.start(120L, TimeUnit.SECONDS);
        // The helper must exist before rights releases or license queries run.
        mUserDownloadLicenseHelper = Preconditions.checkNotNull(licenseHelper, "userDownloadLicenseHelper");
        // The DownloadExecutor reads jobs from the queue manager and reports back to this class as
        // its listener.
        mDownloadExecutor = downloadExecutorFactory.newDownloadExecutor(getClass().getSimpleName(),
                mDownloadQueueManager, this, pluginProviders);

        // Completing the media latch first lets refreshCurrentTask, called by resume below, reach
        // the new DownloadExecutor.
        mInitializationLatchMedia.complete();

        // The lock covers the resume and the executor swap, so no rights release is queued between
        // them.
        final ProfiledLock.Key lockKey = mExecutorLock.lock("PostInitializeWithMediaComponents");
        try {
            // The startup pause is lifted once, and the field is cleared so a second call does not
            // release it again. From here on, rights are released on the calling thread.
            if (mMediaSystemPauseToken.isPresent()) {
                resume(mMediaSystemPauseToken.get());
                mMediaSystemPauseToken = Optional.absent();
            }
            
            // Now that the media system is initialized, release rights directly on the calling thread.
            mReleaseRightsExecutor = MoreExecutors.newDirectExecutorService();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * @param callerIdentifier The caller's identity for logging purposes.
     * @return A lock key that can be passed to unlock() as a parameter.
     */
    @VisibleForTesting
    ProfiledLock.Key lock(final String callerIdentifier) {
        // Lets StreamingDownloadEventListener take the executor lock; the key must be passed back
        // to unlock.
        return mExecutorLock.lock(callerIdentifier);
    }

    /**
     * Moves the download to front of the queue.
     */
    @Nonnull
    public UserDownload makeActive(@Nonnull UserDownload download,
                                   @Nonnull final MakeActiveCause cause) {
        // The latch must complete before the queue can be reordered.
        mInitializationLatch.checkInitialized();

        final ProfiledLock.Key lockKey = mExecutorLock.lock("makeActive");
        try {
            // The latest record is promoted, not the caller's copy.
            Optional<UserDownload> latestVersion = getLatestVersion(download);
            
            if (!latestVersion.isPresent()) {
                // If we don't have a download at all, just return the passed UserDownload.
                return download;
            }
            // The reordering uses the queue of the download's registered owner.
            final ImmutableList<UserDownload> downloadQueue = mDownloadQueueManager.getDownloadQueueSnapshot(
                    mIdentity.getHouseholdInfo().getRegisteredUser(download.getOwnerId()));
            // The promoted copy replaces the argument, so the return value and the report use it.
            download = mDownloadQueueManager.promoteDownloadToFrontOfQueue(latestVersion.get(), downloadQueue);
            
            // The owning app is enabled, so the promoted download can start even if its app was
            // disabled.
            enable(EnableCause.USER_MAKE_ACTIVE, download.getOwningAppPackageName());
            refreshCurrentTask();
            DLog.logf("DWNLD Moved download %s to front of queue", download);
            mDownloadEventReporter.reportOperationWithCause(download, cause);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
        // For a missing record the caller's argument comes back unchanged; otherwise the promoted
        // copy.
        return download;
    }

    /**
     * marks a download as errored.
     */
    public Optional<UserDownload> markAsErrored(@Nonnull final UserDownload download,
                                     @Nonnull final MediaErrorCode errorCode, 
                                     @Nonnull final MarkAsErroredCause cause) {
        // The latch must complete and all three arguments must be non-null.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(errorCode, "mediaErrorCode");
        Preconditions.checkNotNull(cause, "cause");

        Optional<UserDownload> updatedDownloadTask = Optional.absent();
        final ProfiledLock.Key lockKey = mExecutorLock.lock("markAsErrored");
        try {
            // Configured error names decide between deletion and plain error marking. For example,
            // a code whose getName appears in the list goes through deleteWithErrorCode.
            if (mConfig.getMarkErroredMustDeleteDownload().contains(errorCode.getName())) {
                updatedDownloadTask = deleteWithErrorCode(download, errorCode);
            } else {
                updatedDownloadTask = markWithErrorCode(download, errorCode);
            }

            if (updatedDownloadTask.isPresent()) {
                // The cause is reported against the caller's argument, only when a change was
                // made.
                mDownloadEventReporter.reportOperationWithCause(download, cause);
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }
        return updatedDownloadTask;
    }

    /**
     * marks a download as fully/not fully watched.
     */
    public void markDownloadAsFullyWatched(@Nonnull final UserDownload download, final boolean isFullyWatched) {
        // Writes the caller's copy directly: no lock, latest-version reload or notification is
        // involved.
        Preconditions.checkNotNull(download, "download");
        final UserDownload newDownload = UserDownload.newBuilder(download)
                .setIsFullyWatched(isFullyWatched)
                .build();
        mDownloadPersistance.update(newDownload);
    }

    /**
     * Called by the DownloadExecutor when it starts a job; a QUEUED job begins downloading and a
     * DELETE_IMMEDIATELY job begins deleting.
     */
    @Override
    public void onJobStarted(@Nonnull final UserDownloadJob downloadable) {
        final ProfiledLock.Key lockKey = mExecutorLock.lock("onDownloadJobStarted");
        try {
            // Jobs no longer in the queue are stale and ignored.
            if (!mDownloadQueueManager.isJobInQueue(downloadable)) {
                return;
            }

            // The job's own download copy is used; attemptStateTransition reloads the latest
            // record.
            if (downloadable.getDownloadableState() == DownloadableState.QUEUED) {
                final UserDownload download = downloadable.getDownload();

                // if the download is set to sdcard and external storage is not available, then transition to errored state and return
                if (download.getUserDownloadLocation() == UserDownloadLocation.SD_CARD &&
                        !mStorageHelper.getExternalDownloadDir().isPresent()) {
                    // An SD card download cannot start without an external download directory, so
                    // it becomes MEDIA_EJECTED instead.
                    markAsErrored(download, StandardErrorCode.MEDIA_EJECTED, MarkAsErroredCause.MEDIA_EJECTED);
                    return;
                }

                // QUEUED to DOWNLOADING is an allowed entry; a rejection leaves the download
                // untouched.
                final Optional<UserDownload> newDownloadOptional = attemptStateTransition(download, UserDownloadState.DOWNLOADING, Optional.<MediaErrorCode>absent());

                // Here is where we start actively downloading.
                if (newDownloadOptional.isPresent()) {
                    // The wait before starting counts as inactive time.
                    final UserDownload newDownload = UserDownload.newBuilder(newDownloadOptional.get())
                                                                 .incrementExecutionInactiveDurationFromLastTimeOfActivity()
                                                                 .build();

                    // The download is marked available as soon as it starts, before anything is
                    // written.
                    mUserDownloadAvailabilityCache.markAsAvailable(newDownload);
                    mDownloadPersistance.update(newDownload);
                    notifyStateUpdate(newDownload);
                }
            } else if (downloadable.getDownloadableState() == DownloadableState.DELETE_IMMEDIATELY) {
                // A DELETE_IMMEDIATELY job moves the download to DELETING; DELETE_REQUESTED to
                // DELETING is the only allowed entry into it.
                final Optional<UserDownload> newDownloadOptional = attemptStateTransition(downloadable.getDownload(), UserDownloadState.DELETING, Optional.<MediaErrorCode>absent());
                if (newDownloadOptional.isPresent()) {
                    mDownloadPersistance.update(newDownloadOptional.get());
                    notifyStateUpdate(newDownloadOptional.get());
                }
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Blocks the downloads from running.
     */
    public PauseToken pause(@Nonnull final PauseCause cause) {
        // The latch must complete and the cause is required.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(cause, "cause");
        
        PauseToken pauseToken;
        ProfiledLock.Key lockKey = mExecutorLock.lock("pause");
        try {
            // The vendor records the token under its cause; resume releases it with the same
            // token.
            pauseToken = mPauseTokenVendor.requestToken(cause);
            DLog.logf("DWNLD Acquired pause token: %s", pauseToken);
            // Idle downloads move to WAITING unless their app is disabled, and the cause is
            // reported.
            updateIdleDownloadsBasedOnQueueStatus(cause);
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
        return pauseToken;
    }

    /**
     * Reports availability baseline metrics for all completed downloads and starts a new error KPI
     * baseline for them, unless the baseline TTL hasn't expired and the baseline isn't forced.
     */
    public void performAvailabilityBaseline(final boolean ignoreTtl) { 
        // The media latch must be complete before baselines run.
        mInitializationLatchMedia.checkInitialized();

        final ProfiledLock.Key lockKey = mExecutorLock.lock("performAvailabilityBaseline");
        try {
            // Baselines run at most once per TTL unless forced.
            TtlConfig baselineTtlConfig = mConfig.getAvailabilityBaselineTtlConfig();
            // A non-forced call within the TTL only logs and returns.
            if (!ignoreTtl && !baselineTtlConfig.isExpired()) {
                DLog.logf("DWNLD performAvailabilityBaseline: ignoring request; force=%b, ttl=%s", ignoreTtl, baselineTtlConfig);
                return;
            }
            DLog.logf("DWNLD performAvailabilityBaseline: running; force=%b, ttl=%s", ignoreTtl, baselineTtlConfig);

            // Downloads whose furthest milestone is COMPLETED are baselined, including those now
            // errored or deleting.
            for (UserDownload download : ImmutableList.copyOf((Iterables.filter(mDownloadPersistance.getAllDownloads(),
                    UserDownloadFilter.newFurthestMilestoneFilter(ProgressMilestone.COMPLETED))))) {
                // Availability metrics carry the persisted error code and the previous baseline
                // time.
                mDownloadEventReporter.reportPassiveAvailabilityBaselineMetrics(download, download.getPersistedErrorCode(),
                        baselineTtlConfig.getLastUpdatedMillis());

                // Each download starts a fresh KPI baseline.
                UserDownload.ErrorKPIMetrics baselineErrorKPI = ErrorKPIMetricsTransitions.startNewBaseline(
                        download.getErrorKPIMetrics());

                // if the download has an error registered,
                // then process the error and start an new baseline day with that error
                if (download.getPersistedErrorCode().isPresent()) {
                    // An existing error is folded into the new baseline, so the new period starts
                    // already counting it.
                    baselineErrorKPI = ErrorKPIMetricsTransitions.processError(
                            baselineErrorKPI,
                            download.getFurthestMilestone(),
                            download.getPersistedErrorCode().get());
                }

                UserDownload updatedDownload = UserDownload.newBuilder(download)
                    .setErrorKPIMetrics(baselineErrorKPI)
                    .build();
                // Baselines are written without notification.
                mDownloadPersistance.update(updatedDownload);
            }

            // if we have successfully baselined, then update lastUpdatedTime for ttl
            baselineTtlConfig.setLastUpdatedToNow();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Adds the request to the queue.
     */
    @Nonnull
    public UserDownload queue(@Nonnull final UserDownloadRequest request, @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException, UserDownloadRequest.DuplicateUserDownloadRequestException {
        // A single request has no offset.
        return queue(request, cause, 0);
    }

    /**
     * Adds the request list to the queue, in the order of the list.
     */
    @Nonnull
    public ImmutableList<UserDownload> queue(@Nonnull final ImmutableList<UserDownloadRequest> requests,
                                             @Nonnull final QueueCause cause)
            throws UserDownloadRequest.IllegalUserDownloadRequestException, UserDownloadRequest.DuplicateUserDownloadRequestException {
        // Requests are queued one by one in list order.
        ImmutableList.Builder<UserDownload> builder = ImmutableList.builder();
        // An exception on one request stops the loop; earlier requests stay queued.
        for (int i = 0; i < requests.size(); i++) {
            // Request i gets offset i, so later requests sit behind earlier ones.
            builder.add(queue(requests.get(i), cause, i));
        }
        return builder.build();
    }

    /**
     * Only ERROR downloads are re-downloaded: they get a replacement in the same medium, and their
     * owning app is enabled.
     */
    public Optional<UserDownload> redownload(@Nonnull final UserDownload download, @Nonnull final RedownloadCause cause) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("redownload");
        try {

            // recalculate the path needed for this download in the given medium (internal storage
            // or sdcard)
            final File oldRelativeParticularStoragePath = mDownloadLocationConfig.getRelativePathFromTitleId(download.getAsin());
            // The destination is computed from the caller's copy before its state is checked.
            final Pair<UserDownloadLocation, File> downloadDestination = mDownloadLocationConfig
                    .getBestAvailableAbsolutePath(download.getUserDownloadLocation(), oldRelativeParticularStoragePath);

            // only the errored downloads can be re-downloaded
            final Optional<UserDownload> latestVersion = getLatestVersion(download);
            // Only a persisted download whose latest state is ERROR is re-downloaded.
            final boolean isErrorState = latestVersion.isPresent() &&
                    latestVersion.get().getState() == UserDownloadState.ERROR;

            if (isErrorState) {
                // The replacement starts QUEUED with cleared progress and a recomputed storage
                // path.
                final UserDownload.Builder newDownloadBuilder = recreateWithNewConfig(latestVersion.get())
                        .setStoragePath(downloadDestination.first, downloadDestination.second, Optional.of(oldRelativeParticularStoragePath));
                // The current copy is queued for deletion, and the replacement waits in
                // mDownloadsPendingChange.
                final Optional<UserDownload> updatedDownload = redownloadWithNewConfig(latestVersion.get(), newDownloadBuilder.build());
                if (updatedDownload.isPresent()) {
                    // Enabling the app lets the replacement run when it takes over.
                    enable(EnableCause.USER_REDOWNLOAD, updatedDownload.get().getOwningAppPackageName());
                    mDownloadEventReporter.reportOperationWithCause(updatedDownload.get(), cause);
                }
            }

            // A download that was not in ERROR fails the weak check.
            Preconditions2.checkStateWeakly(isErrorState, "Cannot re-download the UserDownload: %s", download);
            return Optional.absent();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Refreshes the current task's execution based on pause status and download enabled status.
     */
    public void refreshCurrentTask() {
        // Before media initialization there is no DownloadExecutor, so the call returns without
        // doing anything.
        mInitializationLatch.checkInitialized();
        if (!mInitializationLatchMedia.isInitialized()) {
            return;
        }
        final ProfiledLock.Key lockKey = mExecutorLock.lock("refreshCurrentTask");
        try {
            // The DownloadExecutor re-evaluates its task under the executor lock.
            mDownloadExecutor.refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Registers a listener on the given content session that tracks the download, unless the
     * download is already complete.
     */
    public void registerStreamingDownloadEventListener(@Nonnull final UserDownload userDownload,
                                                       @Nonnull final ContentSession contentSession) {
        // Both arguments are checked before registerListener repeats the checks.
        Preconditions.checkNotNull(userDownload, "download");
        Preconditions.checkNotNull(contentSession, "session");
        
        registerListener(userDownload, contentSession);
    }

    /**
     * Public entry for lost server entitlements: the latest record loses its rights and is errored
     * with the given code.
     */
    public Optional<UserDownload> releaseRightsAndDisableDownload(@Nonnull final UserDownload download,
                                                                  @Nonnull final MediaErrorCode errorCode) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(errorCode, "errorCode");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("releaseRightsAndDisableDownload");
        try {
            /*
             * Get the updated database object.  If we don't have a download at all, then just return.
             */
            final UserDownload updatedDownload = (UserDownload) getLatestVersion(download).orNull();
            // A download no longer persisted is a logged no-op.
            if (updatedDownload == null) {
                DLog.logf("DWNLD releaseRightsAndDisableDownload() no-op - updated download not found; download: %s", download);
                return Optional.absent();
            }
            // The causes used record lost server entitlements.
            return releaseRightsAndDisableDownload(
                    updatedDownload,
                    LicenseOperationCause.LICENSE_REMOVED_NO_SERVER_ENTITLEMENTS,
                    RightsOperationCause.RIGHTS_RELEASED_NO_SERVER_ENTITLEMENTS,
                    errorCode,
                    MarkAsErroredCause.APP_MARK_ERRORED_SERVER_ENTITLEMENTS_LOST);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Resumes the download behaviour that was paused using {@link #pause}.
     */
    public void resume(@Nonnull final PauseToken pauseToken) {
        // The latch must complete and the token is required.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(pauseToken, "token");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("resume");
        try {
            DLog.logf("DWNLD Releasing pause token: %s", pauseToken);
            // The token is released before idle downloads are re-evaluated, so the decision sees
            // the remaining tokens.
            mPauseTokenVendor.releaseToken(pauseToken);
            // The report uses the resume cause paired with the token's pause cause.
            updateIdleDownloadsBasedOnQueueStatus(pauseToken.getCause().getResumeCause());
            refreshCurrentTask();
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Retries the specified download.
     * 
     * If the download has no valid license but can refresh it, a forced sync is requested instead.
     */
    @Nonnull
    public Optional<UserDownload> retry(@Nonnull final UserDownload download,
                                        @Nonnull final RetryCause cause) {
        // The latch must complete and both arguments must be non-null.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(cause, "cause");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("retry");
        try {
            // A missing but refreshable license is handled by an expedited, manual forced sync,
            // and the caller's download is returned unchanged.
            if (!UserDownloadLicenseHelper.hasValidLicense(download)
                    && UserDownloadLicenseHelper.hasRefreshLicensePrerequisites(download)) {

                RequestSyncServiceLauncher.newLauncher(mContext)
                        .withExpeditedFlag()
                        .withManualFlag()
                        .withTrigger(SyncTrigger.DOWNLOADS_FORCE_SYNC)
                        .launch();

                // No state changes and no cause is reported on this path.
                return Optional.of(download);
            }

            // Otherwise the errored download returns to idle, may switch location, and restarts
            // its retry count.
            final Optional<UserDownload> retriedDownload = retryIfPossible(download);
            if (retriedDownload.isPresent()) {
                // The app is enabled so the retried download can run, then the retry cause is
                // reported.
                enable(EnableCause.USER_RETRY, retriedDownload.get().getOwningAppPackageName());
                mDownloadEventReporter.reportOperationWithCause(retriedDownload.get(), cause);
            }
            return retriedDownload;
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * For the specified download, this will:
     *
     *    1.  Query the relevant DRM stores
     *    2.  Report a change if there is one
     *
     * The DRM store query is performed outside of the executor lock.
     *
     * @param download The latest (pre-query) version of the specified download
     * @param licenseStateChangeCause The cause of the license state operation/potential change
     * @return true if and only if we detected and reported a state change to the data stores.
     * @throws LicenseQueryException on error.
     */
    @Nonnull
    public boolean syncLicenseState(@Nonnull final UserDownload download,
                                    @Nonnull final LicenseOperationCause licenseStateChangeCause) throws LicenseQueryException {
        // The media latch must be complete, since the license helper is needed.
        mInitializationLatchMedia.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(licenseStateChangeCause, "cause");

        // The pre-query copy, read under the first lock hold, is compared after the query.
        UserDownload initialState;
        final ProfiledLock.Key lockKey = mExecutorLock.lock("syncLicenseState");
        try {
            // first, get the up to date stored record in our database
            initialState = (UserDownload) getLatestVersion(download).orNull();
            if (initialState == null) {
                DLog.logf("DWNLD syncLicenseState(%s) no-op - download not found. Download: %s", licenseStateChangeCause, download);
                return false;
            }
            // Downloads that are not ready to watch are not synced.
            if (!initialState.isReadyToWatch()) {
                DLog.logf("DWNLD syncLicenseState(%s) no-op - not ready to watch. Download: %s", licenseStateChangeCause, download);
                return false;
            }

            // if the license can't be refreshed, mark the download as errored instead
            DownloadExecutionErrorCode refreshLicensePrereq = UserDownloadLicenseHelper.checkRefreshLicensePrerequisites(initialState);
            // If the license cannot be refreshed, the download is errored and no DRM query
            // happens.
            if (refreshLicensePrereq != null) {
                UserDownload newState = (UserDownload)markAsErrored(initialState, refreshLicensePrereq, MarkAsErroredCause.APP_MARK_ERRORED_SYNC_WITH_DRM_STORE).orNull();
                // True is returned only when the error code actually changed, so a repeat of the
                // same code reports nothing.
                if (newState == null || Objects.equal(newState.getErrorCode(), initialState.getErrorCode())) {
                    return false;
                } else {
                    mDownloadEventReporter.reportOperationWithCause(newState, licenseStateChangeCause);
                    return true;
                }
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }

        // Between the two lock holds, other executor calls may run.
        DLog.logf("DWNLD syncLicenseState(%s) syncing with DRM store. Download: %s", licenseStateChangeCause, initialState);

        // Query the DRM stores outside of the lock; throws a LicenseQueryException on error.
        mExecutorLock.checkNotLocked("UserDownloadLicenseHelper#getLicenseState()");
        // The license query runs without the lock. Here a present DRM asset id is required.
        mUserDownloadLicenseHelper.getLicenseState(initialState.getDrmAssetId().get());
        final ProfiledLock.Key updateLock = mExecutorLock.lock("syncLicenseState-report");
        try {
            // Make sure that the reference we have has the most recent information available.
            final UserDownload currentState = (UserDownload) getLatestVersion(download).orNull();
            // A download removed during the query yields false.
            if (currentState == null) {
                return false;
            }
            // The DRM records before and after the query are compared; a null change type means no
            // reportable change.
            DrmRecordChangeType changeType = DrmRecordChangeType.determineChangeType(
                    initialState.getDrmRecord().orNull(), currentState.getDrmRecord().orNull());

            if (changeType == null) {
                return false;
            }

            // The change is reported against the current copy.
            mDownloadEventReporter.reportOperationWithCause(currentState, licenseStateChangeCause);
        } finally {
            mExecutorLock.unlock(updateLock);
        }
        // Reaching here means a change was detected and reported.
        return true;
    }

    /**
     * Unlocks the {@link #lock} method.
     * 
     * @param lockKey The key returned from the {@link #lock} method
     */
    @VisibleForTesting
    void unlock(final ProfiledLock.Key lockKey) {
        // Releases a lock taken through lock; StreamingDownloadEventListener pairs the two in
        // try-finally.
        mExecutorLock.unlock(lockKey);
    }

    /**
     * The latch must complete; the job's download identifies the record to update.
     */
    @Override
    public void updateAudioTrackMetadataList(
            @Nonnull final UserDownloadJob downloadable,
            @Nonnull final ImmutableList<AudioTrackMetadata> audioTrackMetadataList) {

        // Both arguments are checked before locking.
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(downloadable, "downloadable");
        Preconditions.checkNotNull(audioTrackMetadataList, "audioTrackMetadataList");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateAudioTrackMetadataList");
        try {
            updateDownloadAudioTrackMetadataList(downloadable.getDownload(), audioTrackMetadataList);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Deletion progress from the DownloadExecutor is written and announced for queued jobs only.
     */
    @Override
    public void updateDeletionProgress(
            @Nonnull final UserDownloadJob downloadable,
            @Nonnegative final int newProgress) {

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateDeletionProgress");
        try {
            // Stale jobs are ignored.
            if (!mDownloadQueueManager.isJobInQueue(downloadable)) {
                return;
            }

            // A missing record is reported as unexpected deletion progress.
            final Optional<UserDownload> latestVersion = getLatestVersion(downloadable.getDownload());
            if (!latestVersion.isPresent()) {
                mDownloadEventReporter.reportOperationWithCause(downloadable.getDownload(),
                        InternalErrorCause.UNEXPECTED_DELETION_PROGRESS);
                return;
            }

            final UserDownload downloadTask = latestVersion.get();

            // Progress outside DELETING fails weakly; execution that continues still writes it.
            Preconditions2.checkStateWeakly(
                    downloadTask.getState() == UserDownloadState.DELETING,
                    "Received unexpected deletion progress update for download %s that is in state %s",
                    downloadTask,
                    downloadTask.getState());
            // The percentage is stored as given under NOT_READY_TO_WATCH.
            final UserDownload updatedDownload = UserDownload.newBuilder(downloadTask)
                    .updateProgress(ProgressMilestone.NOT_READY_TO_WATCH, newProgress)
                    .build();
            mDownloadPersistance.update(updatedDownload);
            // Listeners receive deletion progress through the same progress callback as downloads.
            mDownloadNotifier.notifyProgressUpdate(updatedDownload);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Replaces the display message list of the latest record and returns the persisted copy,
     * without notification.
     */
    public Optional<UserDownload> updateDisplayMessages(@Nonnull final UserDownload download,
                                                         @Nonnull final ImmutableList<DownloadDisplayMessage> downloadDisplayMessages) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(downloadDisplayMessages, "displayMessages");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateDisplayMessages");
        try {
            // A missing record is logged and yields absent.
            Optional<UserDownload> latestVersion = getLatestVersion(download);

            if (!latestVersion.isPresent()) {
                DLog.logf("DWNLD No download is found to update");
                return Optional.absent();
            }
            
            // The whole list is replaced; messages absent from the argument are dropped.
            final UserDownload persistedDownload = UserDownload.newBuilder(latestVersion.get())
                    .setDownloadDisplayMessages(downloadDisplayMessages)
                    .build();

            // The updated copy is persisted without announcing a state change.
            mDownloadPersistance.update(persistedDownload);
            return Optional.of(persistedDownload);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Title metadata is written for the given offer ids under the lock.
     */
    public boolean updateDownloadMetadata(@Nonnull final UserDownloadMetadata metadata,
                                       @Nonnull final ImmutableSet<OfferId> offerIds) {
        Preconditions.checkNotNull(metadata, "Metadata");
        Preconditions.checkNotNull(offerIds, "titleOffers");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateDownloadMetadata");
        try {
            // Persistence matches downloads by offer id.
            mDownloadPersistance.updateTitleMetadata(metadata, offerIds);
        } finally {
            mExecutorLock.unlock(lockKey);
        }

        // True is returned whenever the update did not throw.
        return true;
    }

    /**
     * The latch must complete; both arguments must be non-null.
     */
    @Override
    public void updateDrmAssetId(@Nonnull final UserDownloadJob downloadable, @Nonnull final String drmAssetId) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(downloadable, "downloadable");
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateDrmAssetId");
        try {
            // The asset id goes onto the latest record of the job's download.
            updateDownloadDrmAssetId(downloadable.getDownload(), drmAssetId);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * The size reported by the DownloadExecutor is stored even for jobs no longer queued, since
     * there is no queue check here.
     */
    @Override
    public void updateFileSize(
            final UserDownloadJob downloadable,
            final long fileSizeBytes) {

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateFileSize");
        try {
            updateDownloadFileSize(downloadable.getDownload(), fileSizeBytes);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Only the owning app may change its app-specific id.
     */
    public Optional<UserDownload> updateOwningAppSpecificId(
            @Nonnull final UserDownload download,
            @Nonnull final String newId,
            @Nonnull final String requesterAppPackageName) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(newId, "newId");
        Preconditions.checkNotNull(requesterAppPackageName, "requesterAppPackageName");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateOwningAppSpecificId");
        try {
            // The latest record supplies the owning package compared below.
            Optional<UserDownload> latestVersion = getLatestVersion(download);

            if (!latestVersion.isPresent()) {
                DLog.warnf("DWNLD No download is found for update.");
                return Optional.absent();
            }

            // A requester other than the owner gets absent with a warning.
            if (!requesterAppPackageName.equals(latestVersion.get().getOwningAppPackageName())) {
                DLog.warnf("DWNLD Cannot update the app-specific ID of a download owned by another app.");
                return Optional.absent();
            }

            // Only the app-specific id changes; the update is persisted without notification.
            final UserDownload newDownload = UserDownload.newBuilder(latestVersion.get())
                  .setOwningAppSpecificId(Optional.of(newId))
                  .build();

            mDownloadPersistance.update(newDownload);

            return Optional.of(newDownload);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Moves a download to a new absolute path under a new owner and makes it always visible. The
     * result is persisted, marked available and announced.
     */
    public Optional<UserDownload> updatePathAndOwner(
            @Nonnull final UserDownload download,
            @Nonnull final File newAbsolutePath,
            @Nonnull final String newOwningAppPackageName) {

        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(newAbsolutePath, "newAbsolutePath");
        Preconditions.checkNotNull(newOwningAppPackageName, "owningAppPackageName");
        final ProfiledLock.Key lockKey = mExecutorLock.lock("updatePathAndOwner");
        try {
            // A missing record is logged with the new owner and yields absent.
            Optional<UserDownload> latestVersion = getLatestVersion(download);
            if (!latestVersion.isPresent()) {
                DLog.warnf("DWNLD No download is found for update, owning app is %s ",
                           newOwningAppPackageName);
                return Optional.absent();
            }

            // The relative path is just the name of the new path.
            final Optional<File> optionalRelativePath = Optional.of(new File((String) null, newAbsolutePath.getName()));
            // The relative path keeps only the file name, since File with a null parent acts like
            // the one-argument constructor. For example, a path ending in abc gives abc. The
            // location comes from the caller's copy.
            final UserDownload newDownload = UserDownload.newBuilder(latestVersion.get())
                .setStoragePath(download.getUserDownloadLocation(), newAbsolutePath, optionalRelativePath)
                .setOwningAppPackageName(newOwningAppPackageName)
                .setVisibility(DownloadVisibility.ALWAYS)//mark the download visible
                .build();

            // The new path, owner and visibility are persisted before the record is marked
            // available.
            mDownloadPersistance.update(newDownload);
            // The relocated download counts as available.
            mUserDownloadAvailabilityCache.markAsAvailable(newDownload);
            final UserDownload newDownloadAfterNotify = notifyStateUpdate(newDownload);
            return Optional.of(newDownloadAfterNotify);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Progress from the DownloadExecutor counts only for video samples and for jobs still queued.
     */
    @Override
    public void updateProgress(
            @Nonnull final UserDownloadJob downloadable,
            @Nonnull final SampleType type,
            @Nonnull final ContentSession contentSession,
            long startTimeInNanos, long endTimeInNanos) {
        // Only video samples update the progress.
        if (type != SampleType.VIDEO_SAMPLE) {
            // Audio and other sample types return before the lock is taken.
            return;
        }

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateProgress");
        try {
            // Stale jobs are ignored.
            if (!mDownloadQueueManager.isJobInQueue(downloadable)) {
                return;
            }

            // The latest record must be DOWNLOADING for the progress to count.
            updateDownloadProgress(downloadable.getDownload(), contentSession, startTimeInNanos, endTimeInNanos);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Season metadata is written under the lock for the season's offers and any possible series
     * offers.
     */
    public void updateSeasonMetadata(@Nonnull final UserDownloadMetadata.SeasonMetadata seasonMetadata,
                                      @Nonnull final ImmutableSet<OfferId> offerIds,
                                      @Nonnull final ImmutableSet<OfferId> potentialSeriesOfferIds) {
        Preconditions.checkNotNull(seasonMetadata, "seasonMetadata");
        Preconditions.checkNotNull(offerIds, "seasonOffers");
        Preconditions.checkNotNull(potentialSeriesOfferIds, "seriesOffers");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateSeasonMetadata");
        try {
            // Persistence applies the metadata to matching downloads.
            mDownloadPersistance.updateSeasonMetadata(seasonMetadata, offerIds, potentialSeriesOfferIds);
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Applies a DownloadableState reported by the DownloadExecutor to a queued job's download.
     */
    @Override
    public void updateState(
            @Nonnull final UserDownloadJob downloadable,
            @Nonnull final DownloadableState state,
            @Nonnull final Optional<MediaErrorCode> mediaErrorCode) {

        final ProfiledLock.Key lockKey = mExecutorLock.lock("updateState");
        try {
            // Stale jobs are ignored, but the refresh below still runs.
            if (!mDownloadQueueManager.isJobInQueue(downloadable)) {
                return;
            }

            // The mapping to a UserDownloadState, and the replacement handling, happen in
            // updateDownloadState.
            updateDownloadState(downloadable.getDownload(), state, mediaErrorCode);
        } finally {
            // The refresh runs in finally, before unlocking, so every state report re-evaluates
            // the current task, even one that threw.
            refreshCurrentTask();
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Upserts the potentially new DrmRecord for each persistence download with the provided drmAssetId.
     * 
     * Nothing is written if no persisted download is associated with the drmAssetId.
     * 
     * @param drmAssetId The drmAssetId to upsert the drmRecord for
     * @param newDrmRecord The new DrmRecord to upsert
     */
    public void upsertToDrmPersistence(
            @Nonnull final String drmAssetId,
            @Nonnull final DrmRecord newDrmRecord) {

        // Both arguments must be non-null.
        Preconditions.checkNotNull(drmAssetId, "drmAssetId");
        Preconditions.checkNotNull(newDrmRecord, "newDrmRecord");

        final ProfiledLock.Key lockKey = mExecutorLock.lock("upsertToDrmPersistence");
        try {
            // Only write the record if persisted downloads match the drmAssetId.
            final ImmutableSet<UserDownload> matchingDownloads = ImmutableSet.copyOf(
                    Iterables.filter(mDownloadPersistance.getAllDownloads(),
                            UserDownloadFilter.newDrmAssetIdFilter(drmAssetId)));

            // When no persisted download uses the asset id, nothing is written.
            if (matchingDownloads.isEmpty()) {
                return;
            }

            // The new record is written once for the asset id and applied to every matching
            // download.
            mDownloadPersistance.updateDrmRecord(drmAssetId, newDrmRecord);

            // Each match is reloaded and checked after the write.
            for (UserDownload download : matchingDownloads) {
                // Cleanly get the latest version... the download we got before from persistence may have changed
                final UserDownload newDownload = (UserDownload) getLatestVersion(download).orNull();
                // A match that vanished after the write fails weakly and is skipped.
                if (newDownload == null) {
                    Preconditions2.failWeakly("Unexpected state after updating the DrmRecord inside lock - updated "
                            + "download for %s not found.", download);
                    continue;
                }

                // The reloaded record must be the same instance that was written; the comparison
                // uses identity.
                final DrmRecord record = newDownload.getDrmRecord().orNull();
                // A mismatch fails weakly and skips the download.
                if (record != newDrmRecord) {
                    Preconditions2.failWeakly("Unexpected state after updating the DrmRecord inside lock - record doesn't "
                            + "match. Download: %s, expected: %s, actual: %s", newDownload, newDrmRecord, record);
                    continue;
                }

                // The old record comes from the snapshot taken before the write.
                final DrmRecord oldRecord = download.getDrmRecord().orNull();
                // A null change type means the update was not a major change.
                DrmRecordChangeType changeType = DrmRecordChangeType.determineChangeType(oldRecord, newDrmRecord);

                if (changeType == null) {
                    DLog.logf("DWNLD upsertToDrmPersistence() updated record from %s to %s, no major changes. Download: %s",
                            oldRecord, newDrmRecord, newDownload);
                } else {
                    DLog.logf("DWNLD upsertToDrmPersistence() change type %s when updating record from %s to %s. Download: %s",
                            changeType, oldRecord, newDrmRecord, newDownload);
                }
                // Only a real change is reported, together with every download sharing the asset
                // id.
                if (changeType != null) {
                    // only report change if there's an actual change when compared to the previous record
                    mDownloadEventReporter.reportDrmStateChange(changeType, download, newDownload,
                            matchingDownloads);
                }

                // An error on the new record marks the download errored with that code and
                // LICENSE_LOST.
                final boolean errorRemoved = newDrmRecord.getErrorCode() == null;

                // When an error was cleared (the old record was missing or had an error) and the
                // download is in ERROR, it is retried.
                if (!errorRemoved) {
                    markAsErrored(newDownload, newDrmRecord.getErrorCode(), MarkAsErroredCause.APP_MARK_ERRORED_LICENSE_LOST);
                } else if ((oldRecord == null || oldRecord.getErrorCode() != null) && newDownload.getState() == UserDownloadState.ERROR) {
                    // the license error was removed, so retry the errored download
                    retryIfPossible(UserDownload.newBuilder(newDownload).setLastRetryTimeMillis(Optional.<Long>absent()).build());
                }
            }
        } finally {
            mExecutorLock.unlock(lockKey);
        }
    }

    /**
     * Maps {@link DownloadableState} to {@link UserDownloadState}.
     * 
     * @param downloadableState The {@link DownloadableState} to map
     * @return The state mapping to the given {@link DownloadableState}
     */
    private static UserDownloadState downloadableStateToUserDownloadState(final DownloadableState downloadableState) {
        // Plain lookup in DOWNLOADABLE_STATE_TRANSITIONS; for example, TOMBSTONED maps to DELETING
        // and COMPLETED to DOWNLOADED.
        return DOWNLOADABLE_STATE_TRANSITIONS.get(downloadableState);
    }
}
