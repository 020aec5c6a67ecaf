package com.amazon.avod.userdownload.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.download.DownloadQueue;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * The DownloadQueueManager selects the next download or deletion job for the DownloadService.
 * Paused and waiting downloads are skipped, as are downloads whose owning app has downloading disabled.
 * Unsolicited downloads are held back while user-requested downloads are in the queue.
 * While any pause token is vended, no download job is returned, effectively pausing the Download Service.
 */
public class DownloadQueueManager implements DownloadQueue {
    /**
     * Upper bound for a promoted queue position; see promoteDownloadToFrontOfQueue.
     */
    private static final int START_POSITION = 0;
    /**
     * Unsolicited downloads are recognised solely by their owning app package. Every other
     * download counts as user-requested.
     */
    private static final UserDownloadFilter IS_UNSOLICITED = UserDownloadFilter.newOwningAppFilter("com.amazon.readynowcore");
    private static final UserDownloadFilter IS_USER_REQUESTED = UserDownloadFilter.not(IS_UNSOLICITED);

    /**
     * Public entry points check this latch, so initialize must complete before the queue is used.
     */
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);
    private final UserDownloadPersistence mUserDownloadPersistence;
    private final DownloadQueueConfig mDownloadQueueConfig;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final DownloadSharing mDownloadSharing;
    private final AndroidIdentity mIdentity;
    private final DownloadEnabledStatus mDownloadEnabledStatus;
    private final PauseTokenVendor mPauseTokenVendor;

    /**
     * Queue of downloads that are waiting to be deleted. Maintained separately from queue of downloads to download, so we can
     * cleanup ASAP.
     */
    private final DownloadQueueFactory.UserDownloadQueue mDeletionQueue;

    /**
     * Queue of downloads that are waiting to be downloaded.
     */
    private final DownloadQueueFactory.UserDownloadQueue mDownloadQueue;

    /**
     * Set only by initialize. scheduleRetryIfNecessary dereferences both, so initialize must have
     * run before it.
     */
    private Context mContext;
    private AlarmManager mAlarmManager;

    /**
     * Constructs the DownloadQueueManager.
     */
    public DownloadQueueManager(@Nonnull final UserDownloadPersistence userDownloadPersistence,
                                @Nonnull final DownloadQueueConfig downloadQueueConfig,
                                @Nonnull final NetworkConnectionManager networkConnectionManager,
                                @Nonnull final DownloadSharing downloadSharing,
                                @Nonnull final AndroidIdentity identity, @Nonnull final DownloadEnabledStatus downloadEnabledStatus,
                                @Nonnull final PauseTokenVendor pauseTokenVendor) {
        // The factory shares this persistence, sharing and identity, so both queues read the same
        // stored downloads.
        this(userDownloadPersistence, downloadQueueConfig, networkConnectionManager, downloadSharing, identity,
                downloadEnabledStatus, pauseTokenVendor, new DownloadQueueFactory(userDownloadPersistence,
                downloadSharing, identity));
    }

    @VisibleForTesting
    DownloadQueueManager(@Nonnull final UserDownloadPersistence userDownloadPersistence,
                         @Nonnull final DownloadQueueConfig downloadQueueConfig,
                         @Nonnull final NetworkConnectionManager networkConnectionManager,
                         @Nonnull final DownloadSharing downloadSharing,
                         @Nonnull final AndroidIdentity identity, @Nonnull final DownloadEnabledStatus downloadEnabledStatus,
                         @Nonnull final PauseTokenVendor pauseTokenVendor,
                         @Nonnull final DownloadQueueFactory downloadQueueFactory) {
        mUserDownloadPersistence = Preconditions.checkNotNull(userDownloadPersistence, "downloadPersistence");
        mDownloadQueueConfig = Preconditions.checkNotNull(downloadQueueConfig, "downloadQueueConfig");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mDownloadSharing = Preconditions.checkNotNull(downloadSharing, "downloadSharing");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mDownloadEnabledStatus = Preconditions.checkNotNull(downloadEnabledStatus, "downloadEnabledStatus");
        mPauseTokenVendor = Preconditions.checkNotNull(pauseTokenVendor, "pauseTokenVendor");
        mDeletionQueue = downloadQueueFactory.newDeletionQueue();
        mDownloadQueue = downloadQueueFactory.newDownloadQueue();
    }

    /**
     * Applies the download rules to a download.
     *
     * @param userDownload The download to determine the current state of.
     * @param downloadQueue The queue of downloads to apply the download rules.
     * @return An Optional containing all of the information required to download a user's job, or Optional.absent()
     *      if the job is not in a state that can be downloaded.
     */
    private Optional<UserDownloadJob> applyDownloadRules(@Nonnull final UserDownload userDownload,
            @Nonnull final ImmutableList<UserDownload> downloadQueue) {
        if (userDownload.getState() == UserDownloadState.PAUSED
                || userDownload.getState() == UserDownloadState.WAITING) {
            return Optional.absent();
        }

        if (!mDownloadEnabledStatus.isDownloadEnabled(userDownload.getOwningAppPackageName())) {
            // downloading is disabled for the owning app
            return Optional.absent();
        }

        if (mPauseTokenVendor.hasAnyVendedTokens()) {
            // while any pause token exists, all downloads are paused
            return Optional.absent();
        }

        // An unsolicited download is held back while the snapshot holds any user-requested entry,
        // whatever that entry's state, so a paused user-requested download also blocks it.
        if (IS_UNSOLICITED.apply(userDownload) &&
                    Iterables.filter(downloadQueue, IS_USER_REQUESTED).iterator().hasNext()) {
            return Optional.absent();
        }

        // This check comes last because canRetryErroredDownload can schedule a wakeup alarm. The
        // earlier returns keep paused, disabled, pause-token and held-back downloads from
        // scheduling one.
        if (userDownload.getState() == UserDownloadState.ERROR && !canRetryErroredDownload(userDownload)) {
            return Optional.absent();
        }

        return toJob(userDownload);
    }

    private boolean canRetryErroredDownload(@Nonnull final UserDownload userDownload) {
        final Optional<MediaErrorCode> errorCodeOptional = userDownload.getErrorCode();
        // An errored download without an error code is flagged here and then never retried below.
        Preconditions2.checkStateWeakly(errorCodeOptional.isPresent(),
                "DWNLD Not retrying errored download %s, since the error code is null", userDownload);

        if (!errorCodeOptional.isPresent()) {
            return false;
        }

        // A 'Media Ejected' error for a download on an SD card that is no longer available means the SD card has been
        // detached, so the download is not retried.
        if (errorCodeOptional.get() == StandardErrorCode.MEDIA_EJECTED
                && mDownloadSharing.isDownloadOnDetachedSDCard(userDownload)) {
            return false;
        }

        // Error codes on the configured blacklist are never retried.
        final Set<String> retryErroredDownloadErrorCodeBlacklist =
                mDownloadQueueConfig.getRetryErroredDownloadErrorCodeBlacklist();
        final MediaErrorCode errorCode = errorCodeOptional.get();

        // The blacklist is matched against the error code's name.
        if (retryErroredDownloadErrorCodeBlacklist.contains(errorCode.getName())) {
            DLog.logf("DWNLD Not retrying errored download %s, since the error code %s is blacklisted, blacklist: %s ",
                    userDownload, errorCode.getName(), retryErroredDownloadErrorCodeBlacklist);
            return false;
        }

        // This may schedule a wakeup alarm as a side effect even when it returns false.
        return scheduleRetryIfNecessary(userDownload, errorCode);
    }

    private Optional<UserDownloadJob> getRunningJob(
            @Nonnull final ImmutableList<UserDownload> downloadQueue) {
        for (final UserDownload userDownload : downloadQueue) {
            if (userDownload.getState() == UserDownloadState.DOWNLOADING) {
                // Only the first DOWNLOADING entry is considered. If the rules reject it, no
                // running job is reported even if a later entry is also DOWNLOADING.
                return applyDownloadRules(userDownload, downloadQueue);
            }
        }
        return Optional.absent();
    }

    /**
     * Checks if a job is still in the queue. The {@link UserDownload} is refetched for its current state and checked
     * against the given queue.
     *
     * @param job The job to check for in the queue.
     * @param queue The queue to check for the UserDownload in.
     * @return {@code boolean} If true, then the job is still in the appropriate queue.
     */
    private boolean isJobInQueue(@Nonnull final UserDownloadJob job, @Nonnull final DownloadQueueFactory.UserDownloadQueue queue) {
        mInitializationLatch.checkInitialized();
        // Refetched so a state change since the job was built is seen. A download no longer
        // persisted is in no queue.
        final Optional<UserDownload> optionalDownload = mUserDownloadPersistence.getPersistedDownload(job.getDownload());
        if (!optionalDownload.isPresent()) {
            return false;
        }

        if (!queue.isInQueue(mIdentity.getHouseholdInfo().getCurrentUser(), optionalDownload.get())) {
            return false;
        }

        Optional<UserDownloadJob> optionalUserDownloadJob = toJob(optionalDownload.get());

        // The job counts as queued only if it is equivalent to one rebuilt from the current
        // persisted download.
        return optionalUserDownloadJob.isPresent() && optionalUserDownloadJob.get().isEquivalent(job);
    }

    /**
     * Performs the task of translating the {@link UserDownload} instance into the corresponding {@link UserDownloadJob}
     * instance.
     */
    @Nonnull
    private Optional<UserDownloadJob> toJob(@Nonnull final UserDownload userDownload) {
        // A 'Media Ejected' error for a download on a detached SD card yields no job.
        if (userDownload.getErrorCode().orNull() != StandardErrorCode.MEDIA_EJECTED
                || !mDownloadSharing.isDownloadOnDetachedSDCard(userDownload)) {
            // A download whose owner is not a registered household user produces no job.
            final Optional<User> ownerOptional =
                    mIdentity.getHouseholdInfo().getRegisteredUser(userDownload.getOwnerId());
            if (ownerOptional.isPresent()) {
                final Optional<Downloadable.DownloadableState> jobStateOptional = toJobState(userDownload.getState());
                if (jobStateOptional.isPresent()) {
                    return Optional.of(new UserDownloadJob(userDownload, jobStateOptional.get(), ownerOptional.get()));
                }
            }
        }

        return Optional.absent();
    }

    /**
     * Performs the task of translating the {@link UserDownloadState} instance into the corresponding
     * {@link Downloadable.DownloadableState} instance.
     */
    @Nonnull
    private Optional<Downloadable.DownloadableState> toJobState(@Nonnull final UserDownloadState state) {
        // Download states are tested first, so a state in both sets maps to QUEUED. States in
        // neither set produce no job.
        if (DownloadQueueFactory.DOWNLOAD_STATES.contains(state)) {
            return Optional.of(Downloadable.DownloadableState.QUEUED);
        } else if (DownloadQueueFactory.DELETE_STATES.contains(state)) {
            return Optional.of(Downloadable.DownloadableState.DELETE_IMMEDIATELY);
        }
        return Optional.absent();
    }

    @Nonnull
    public ImmutableList<UserDownload> getDeletionQueueSnapshot(@Nonnull final String userId) {
        mInitializationLatch.checkInitialized();
        return mDeletionQueue.getQueueSnapshot(userId);
    }

    @Nonnull
    public ImmutableList<UserDownload> getDownloadQueueSnapshot(@Nonnull final Optional<User> currentUser) {
        mInitializationLatch.checkInitialized();
        return mDownloadQueue.getQueueSnapshot(currentUser);
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code Optional.absent()} if there are no valid deletions to perform.
     */
    @Override
    @Nonnull
    public Optional<UserDownloadJob> getNextDeletion() {
        mInitializationLatch.checkInitialized();

        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
        final ImmutableList<UserDownload> deleteQueue = mDeletionQueue.getQueueSnapshot(currentUser);
        if (deleteQueue.isEmpty()) {
            return Optional.absent();
        }

        // Deletions take the first snapshot entry as is: pause tokens, owning-app status and retry
        // rules do not apply. If that entry yields no job, no deletion is returned even when later
        // entries would.
        return toJob(deleteQueue.iterator().next());
    }

    /**
     * {@inheritDoc}
     *
     * @return {@code Optional.absent()} if there are no valid downloads to perform.
     */
    @Override
    @Nonnull
    public Optional<UserDownloadJob> getNextDownload() {
        mInitializationLatch.checkInitialized();

        final Optional<User> currentUser = mIdentity.getHouseholdInfo().getCurrentUser();
        final ImmutableList<UserDownload> downloadQueue = mDownloadQueue.getQueueSnapshot(currentUser);
        // The running download's job, if it still passes the rules, is the fallback kept against
        // errored candidates below.
        Optional<UserDownloadJob> processedJob = getRunningJob(downloadQueue);

        for (final UserDownload userDownload : downloadQueue) {
            final Optional<UserDownloadJob> currentJob = applyDownloadRules(userDownload, downloadQueue);
            if (currentJob.isPresent()) {
                // The first entry that passes the rules ends the scan. An errored entry ready for
                // retry does not displace a running download: with [A errored and retryable, B
                // downloading], B is returned. Any other passing entry replaces the running job.
                if (!processedJob.isPresent()
                        || currentJob.get().getDownload().getState() != UserDownloadState.ERROR) {
                    processedJob = currentJob;
                }

                DLog.logf("DWNLD Processed download queue with %d pending jobs; selected %s as next job",
                        downloadQueue.size(), processedJob.orNull());

                return processedJob;
            }
        }

        DLog.logf("DWNLD Processed download queue with %d pending jobs; no actionable job found.",
                downloadQueue.size());

        return Optional.absent();
    }

    public void initialize(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        mInitializationLatch.start(30, TimeUnit.SECONDS);
        // The application context is held rather than the passed one, so a short-lived context
        // such as an Activity is not retained.
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mInitializationLatch.complete();
    }

    /**
     * Checks whether the job is still in the queue matching its downloadable state.
     *
     * @return {@code boolean} If true, then the job is still in the appropriate queue, else false.
     */
    public boolean isJobInQueue(@Nonnull final UserDownloadJob job) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(job, "job");

        // Jobs in any other downloadable state are never reported as queued.
        if (job.getDownloadableState() == Downloadable.DownloadableState.DELETE_IMMEDIATELY) {
            return isJobInQueue(job, mDeletionQueue);
        } else if (job.getDownloadableState() == Downloadable.DownloadableState.QUEUED) {
            return isJobInQueue(job, mDownloadQueue);
        }

        return false;
    }

    /**
     * Promotes the specified download to the front of the queue.
     *
     * @param downloadToPromote Download that will be assigned the new queue position
     * @param downloadQueue List of current downloads in the queue
     * @return The newly promoted download
     */
    @Nonnull
    UserDownload promoteDownloadToFrontOfQueue(@Nonnull final UserDownload downloadToPromote,
            @Nonnull final ImmutableList<UserDownload> downloadQueue) {
        Preconditions.checkNotNull(downloadToPromote, "downloadToPromote");
        Preconditions.checkNotNull(downloadQueue, "downloadQueue");

        int newPosition = START_POSITION;

        for (final UserDownload userDownload : downloadQueue) {
            // Each step keeps the smaller of the running minimum and one below that entry's
            // position, so the result is at most 0 and below every position in the list. Positions
            // 2 and 5 give 0; positions -3 and 1 give -4; an empty list gives 0.
            newPosition = Math.min(newPosition, userDownload.getQueuePosition() - 1);
        }

        final UserDownload promotedDownload =
                UserDownload.newBuilder(downloadToPromote).setQueuePosition(newPosition).build();
        mUserDownloadPersistence.update(promotedDownload);
        return promotedDownload;
    }

    /**
     * Retrieves the retry count, retry duration time, current network strength and schedules the retry of the errored
     * download if required.
     *
     * @param userDownload Errored download to be retried
     * @param errorCode Error code of the current userDownload
     * @return Whether the download can be retried right away
     */
    @VisibleForTesting
    boolean scheduleRetryIfNecessary(@Nonnull final UserDownload userDownload, @Nonnull final MediaErrorCode errorCode) {
        final long lastRetryTimeMs;
        {
            final Optional<Long> lastRetryTimeOptional = userDownload.getLastRetryTimeMs();
            if (lastRetryTimeOptional.isPresent()) {
                lastRetryTimeMs = lastRetryTimeOptional.get();
            } else { // an absent last retry time means no retry has happened yet
                // With no recorded retry, the elapsed time below equals the current epoch time, so
                // any configured minimum duration smaller than that counts as elapsed.
                lastRetryTimeMs = 0L;
            }
        }
        final long currentTimeMillis = System.currentTimeMillis();
        final long absoluteRetryTimeMs = currentTimeMillis - lastRetryTimeMs;

        // A missing attempt count is treated as the first attempt.
        final int retryAttempt = userDownload.getRetryAttempt().or(1);
        final long minimumRetryDuration = mDownloadQueueConfig.getRetryDurationMsForRetryAttempt(retryAttempt);
        final boolean enoughTimeElapsed = minimumRetryDuration <= absoluteRetryTimeMs;
        // The limit is inclusive: with a maximum of 3, attempts 1 to 3 may retry and attempt 4
        // stops both inline and alarm retries.
        final boolean reachedRetryLimit = retryAttempt > mDownloadQueueConfig.getErroredDownloadMaxRetryAttempts();
        final boolean retryInline = enoughTimeElapsed && !reachedRetryLimit;
        // An alarm is used only when the limit is not reached and the minimum duration has not yet
        // elapsed; signal strength does not gate it.
        final boolean retryViaAlarm = !retryInline && !reachedRetryLimit;

        final int currentStrength = mNetworkConnectionManager.getSignalStrength();
        final int requiredStrength = mDownloadQueueConfig.getRetryErroredDownloadRequiredSignalStrength();
        // Signal strength gates only the inline retry. When enough time has elapsed but the signal
        // is too weak, no alarm is scheduled and false is returned.
        final boolean qualityIsHigher = currentStrength >= requiredStrength;

        final boolean retry;
        // Not enough time has elapsed and the retry limit is not reached, so schedule an alarm for the remaining
        // minimum required time.
        if (retryViaAlarm) {
            final PendingIntent pendingIntent = mDownloadQueueConfig.getPendingIntentForWakeupAlarm(mContext);
            // Cancel then set leaves a single pending alarm for this intent.
            mAlarmManager.cancel(pendingIntent);
            // This equals lastRetryTimeMs plus the minimum duration. With a 60000 ms minimum and
            // 20000 ms elapsed, the alarm fires 40000 ms from now.
            final long alarmTime = currentTimeMillis + (minimumRetryDuration - absoluteRetryTimeMs);
            // RTC_WAKEUP takes wall-clock time, matching System.currentTimeMillis used above, and
            // wakes the device.
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);

            retry = false;

            DLog.logf("DWNLD Scheduling retry for errored download %s, error code %s, base retry time: %s, "
                    + "elapsed retry time: %s, current retry attempt: %s, required signal strength: %s, "
                    + "signal strength: %s", userDownload, errorCode.getName(),
                    mDownloadQueueConfig.getBaseRetryDuration(), absoluteRetryTimeMs, retryAttempt, requiredStrength,
                    currentStrength);

        // Retry download immediately.
        } else if (retryInline && qualityIsHigher) {
            DLog.logf("DWNLD Retrying errored download %s, errorCode %s after %s with signal strength %s", userDownload,
                    errorCode, absoluteRetryTimeMs, currentStrength);
            retry = true;
        } else {
            retry = false;

            DLog.logf("DWNLD Not retrying errored download %s, error code %s, base retry time: %s, elapsed retry time: "
                    + "%s, current retry attempt: %s, required signal strength: %s, signal strength: %s", userDownload,
                    errorCode.getName(), mDownloadQueueConfig.getBaseRetryDuration(), absoluteRetryTimeMs,
                    retryAttempt, requiredStrength, currentStrength);
        }

        return retry;
    }
}
