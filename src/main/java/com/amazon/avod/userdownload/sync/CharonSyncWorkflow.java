package com.amazon.avod.userdownload.sync;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.metrics.pmet.CharonMetrics;
import com.amazon.avod.metrics.pmet.ValidatedCounterMetricBuilder;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.service.charon.CharonSyncHelper;
import com.amazon.avod.service.charon.CharonSyncServiceClient;
import com.amazon.avod.service.charon.SyncEntryAction;
import com.amazon.avod.sync.RequestSyncServiceLauncher;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Workflow for Getting License Metadata response from Charon API then performing necessary local
 * actions related to downloads.
 */
@NotThreadSafe
public class CharonSyncWorkflow {
    /**
     * A REFRESH entry whose download carries one of these codes maps to RETRY instead of
     * LICENSE_REFRESH. NO_SERVER_ENTITLEMENTS is also the code given to the DISABLE action.
     */
    private static final ImmutableList<MediaErrorCode> RETRIABLE_ERROR_CODES =
            ImmutableList.of(DownloadErrorCode.NO_SERVER_ENTITLEMENTS,
                             ServiceErrorCode.DOWNLOAD_NOT_OWNED);

    private final Context mContext;
    private final UserDownloadManager mUserDownloadManager;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final AndroidIdentity mIdentity;
    private final SharedPreferences mSharedPreferences;
    private final CharonSyncHelper mCharonSyncHelper;
    private final UserDownloadEventReporter mEventReporter;
    private final SyncServiceConfig mSyncServiceConfig;
    private final ScheduledExecutorService mScheduledExecutorService;
    private final User mCurrentUser;

    /**
     * The sync action list, with DownloadSyncType.DISPLAY_MESSAGE excluded.
     */
    @VisibleForTesting Map<DownloadSyncType, DownloadSyncAction> mSyncActionMap = null;

    /**
     * States for download items that will be synced. Any UserDownload item in other states will be
     * omitted from sync request.
     */
    public static final ImmutableSet<UserDownloadState> SUPPORTED_STATE_TO_SYNC =
            ImmutableSet.of(UserDownloadState.DOWNLOADING, UserDownloadState.DOWNLOADED,
                            UserDownloadState.ERROR, UserDownloadState.PAUSED,
                            UserDownloadState.QUEUED, UserDownloadState.WAITING);

    /**
     * This is scheduled by updateNextCharonSyncTime when the next sync falls within half the
     * background timer. It requests an expedited DOWNLOADS sync.
     */
    @VisibleForTesting
    final Runnable mPaginationRequestRunnable = new Runnable() {
        @Override
        public void run() {
            RequestSyncServiceLauncher.launchExpeditedForTrigger(mContext, SyncTrigger.DOWNLOADS);
        }
    };

    @VisibleForTesting
    CharonSyncWorkflow(
            @Nonnull final Context context,
            @Nonnull final UserDownloadManager userDownloadManager,
            @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final AndroidIdentity identity,
            @Nonnull final SharedPreferences sharedPreferences,
            @Nonnull final CharonSyncHelper charonSyncHelper,
            @Nonnull final SyncServiceConfig syncServiceConfig,
            @Nonnull final ScheduledExecutorService scheduledExecutorService,
            @Nonnull final User currentUser) {
        mContext = checkNotNull(context, "context");
        mUserDownloadManager = checkNotNull(userDownloadManager, "userDownloadManager");
        mNetworkConnectionManager = checkNotNull(networkConnectionManager, "networkConnectionManager");
        mIdentity = checkNotNull(identity, "identity");
        mSharedPreferences = checkNotNull(sharedPreferences, "sharedPreferences");
        mCharonSyncHelper = checkNotNull(charonSyncHelper, "charonSyncHelper");
        mEventReporter = checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mSyncServiceConfig = checkNotNull(syncServiceConfig, "syncServiceConfig");
        mScheduledExecutorService = checkNotNull(scheduledExecutorService, "scheduledExecutorService");
        mCurrentUser = checkNotNull(currentUser, "currentUser");
    }

    /**
     * Completes all download sync action execution run. Perform final execution that depends on sync
     * performed on multiple download items or for each sync action types.
     */
    private void completeAllSyncActions(@Nonnegative final long ttlMillis) {
        // This requires mSyncActionMap to be non-null, which resetSyncActionList guarantees for
        // the current run. It touches only the actions cached during this run.
        if (!mSyncActionMap.isEmpty()) {
            for (DownloadSyncAction downloadSyncAction : mSyncActionMap.values()) {
                downloadSyncAction.updateSyncTTL(ttlMillis);
                downloadSyncAction.onSyncCompleted();
            }
        }
    }

    /**
     * @return {@link UserDownloadFilter} that filters for download items qualifies for Sync
     */
    @Nonnull
    private UserDownloadFilter getDownloadFilterToSyncForOwnerId(@Nonnull final String ownerId) {
        checkNotNull(ownerId, "ownerId");
        // Only the owner's downloads in SUPPORTED_STATE_TO_SYNC qualify; all other states are left
        // out of the request.
        return UserDownloadFilter.and(UserDownloadFilter.newOwnerIdFilter(ownerId),
                                      UserDownloadFilter.newMatchingStateFilter(SUPPORTED_STATE_TO_SYNC));
    }

    /**
     * Process a list of {@link SyncEntryAction}.
     *
     * For each {@link SyncEntryAction}
     * 1) It validates whether the associated download still exists.
     * 2) It checks whether the matching {@link DownloadSyncAction} should attempt sync and, if so,
     * performs it on the download when needed.
     */
    private void performCharonSyncActions(@Nonnull final ImmutableList<SyncEntryAction> syncEntryActions,
                                          @Nonnegative final long ttlMillis) {

        long noActionCount = 0;
        for (SyncEntryAction entry : syncEntryActions) {
            final SyncEntryAction.ActionType actionType = entry.getActionType();
            DLog.logf("DWNLD Sync: need to perform %s action for %s", actionType, entry.getTitleId());

            // NO_ACTION entries are counted and skipped before any household or download lookup.
            if (actionType.equals(SyncEntryAction.ActionType.NO_ACTION)) {
                noActionCount++;
                continue;
            }

            // Go no further if the user is not currently registered
            final Optional<User> registeredUser = mIdentity.getHouseholdInfo().getRegisteredUser(entry.getUserId());

            // The download stays absent when the entry's user is not registered in the household,
            // so the entry is skipped below.
            Optional<UserDownload> download = Optional.absent();
            if (registeredUser.isPresent()) {
                UserDownloadFilter downloadFilter = UserDownloadFilter.newOwnerIdFilter(entry.getUserId());
                download = this.mUserDownloadManager.getDownloadForAsin(entry.getTitleId(), downloadFilter);
            }

            if (!download.isPresent()) {
                continue;
            }

            // The download is re-read by matching the one found by ASIN. Its current error code is
            // what picks RETRY over LICENSE_REFRESH below.
            final Optional<UserDownload> queriedDownload =
                    this.mUserDownloadManager.getDownload(UserDownloadFilter.matches(download.get()));

            if (!queriedDownload.isPresent()) {
                // A download found by ASIN but not found by match is reported through
                // Preconditions2.failWeakly. The entry is then skipped rather than ending the
                // loop.
                Preconditions2.failWeakly("UserDownload is missing from the disk %s", download);
                continue;
            }

            // A missing error code becomes null, which is never retriable, so a REFRESH entry then
            // gets LICENSE_REFRESH.
            final Optional<DownloadSyncAction> syncAction =
                    getDownloadSyncAction(actionType, queriedDownload.get().getErrorCode().orNull(), ttlMillis);
            if (syncAction.isPresent()) {
                DownloadSyncAction downloadSyncAction = syncAction.get();

                // The skip metric is reported once for every entry whose action declines to sync.
                if (downloadSyncAction.shouldAttemptSync()) {
                    downloadSyncAction.performSyncActionIfNeeded(queriedDownload.get());
                } else {
                    UserDownloadEventReporter.reportCharonSyncSkippingPmet(CharonMetrics.CharonSyncSkippingType.SYNC_ACTION);
                }
            }
        }

        // This is reported once per call, including a count of zero.
        new ValidatedCounterMetricBuilder(CharonMetrics.NO_ACTION_SYNC_ACTION_COUNT)
            .addNameParameter(CharonApiName.SYNC)
            .setIncrementValue(noActionCount)
            .report();
    }

    /**
     * Performs regular sync actions on all of the downloads present in downloadSet. It is assumed
     * that each action in syncActionList occurred after the initialization of the sync touchpoint and
     * that the download in downloadSet has not been modified since the actions in the syncActionList
     * were created.
     *
     * @param downloadSet     set of UserDownload items that are up to date as of the time syncActionList
     * was generated
     * @param syncActionList  list of DownloadSyncActions
     */
    private void performRegularSyncActions(@Nonnull final ImmutableSet<UserDownload> downloadSet,
                                           @Nonnull final List<DownloadSyncAction> syncActionList) {
        // An empty list returns before logging or querying any download.
        if (syncActionList.isEmpty()) {
            return;
        }

        DLog.logf("DWNLD Downloads syncing for actions %s", syncActionList.toString());

        // The download is queried again for every action, not once per download, so each action
        // sees the state left by the previous one. Downloads no longer stored are skipped.
        for (UserDownload userDownload : downloadSet) {
            for (DownloadSyncAction action : syncActionList) {
                Optional<UserDownload> queriedDownload = mUserDownloadManager.getDownload(UserDownloadFilter.matches(
                        userDownload));
                if (queriedDownload.isPresent()) {
                    action.performSyncActionIfNeeded(queriedDownload.get());
                }
            }
        }
    }

    /**
     * Reports sync workflow duration.
     *
     * @param startTime   workflow start time
     */
    private void reportSyncWorkflowCompletionDuration(@Nonnull final SyncTrigger syncTrigger,
                                                               final long startTime) {
        // startTime comes from System.nanoTime, so only differences are meaningful. For example,
        // 2,500,000,000 ns gives 2500 ms.
        final long performanceLogDuration =
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
        DLog.logf("DWNLD Completion Duration %s:%s ", syncTrigger.toReportableString(), performanceLogDuration);
        this.mEventReporter.reportSyncWorkflowCompletionDurationMillis(syncTrigger, performanceLogDuration);
    }

    private void reportSyncWorkflowEnd(@Nonnull final SyncTrigger syncTrigger) {
        DLog.logf("DWNLD Sync Workflow End:%s ", syncTrigger.toReportableString());
        mEventReporter.reportSyncWorkflowEnd(syncTrigger);
    }

    private void reportSyncWorkflowStart(@Nonnull final SyncTrigger syncTrigger) {
        DLog.logf("DWNLD Sync Workflow Start:%s ", syncTrigger.toReportableString());
        mEventReporter.reportSyncWorkflowStart(syncTrigger);
    }

    /**
     * Updates last charon sync time and the next charon sync time. If the time till next sync is less than
     * half of the sync service background timer, it schedules an expedited charon sync request after the minutes.
     */
    private void updateNextCharonSyncTime(@Nonnegative final long minutesTillNextSync,
                                          @Nonnull final SyncTrigger syncTrigger) {
        // The timer check keeps a zero or negative timer from scheduling anything. For example,
        // with a 3600 s timer the threshold is 1800 s: 20 minutes (1200 s) schedules a run in 20
        // minutes, while 30 minutes (1800 s) does not. The halving uses integer division, so 3601
        // also gives 1800.
        if (mSyncServiceConfig.getSyncServiceBackgroundTimerSeconds() > 0 &&
            TimeUnit.MINUTES.toSeconds(minutesTillNextSync)
            < (mSyncServiceConfig.getSyncServiceBackgroundTimerSeconds() / 2)) {
            mScheduledExecutorService.schedule(this.mPaginationRequestRunnable, minutesTillNextSync,
                                               TimeUnit.MINUTES);

            DLog.logf("DWNLD SYNC: Sync is scheduled in %d minutes", minutesTillNextSync);
        }

        // This overwrites the provisional time set at the start of performSyncWorkflow with the
        // final interval.
        setNextCharonSyncTime(minutesTillNextSync);
        DLog.logf("DWNLD minuteToNextSync %s:%d ", syncTrigger.toReportableString(), minutesTillNextSync);
        mEventReporter.reportSyncWorkflowMinutesToNextSync(syncTrigger, minutesTillNextSync);

        // Report Last sync interval as metric
        long lastSyncTime = mSyncServiceConfig.getLastCharonSyncTimeEpoch();
        // The interval is computed from the previous stored value before that value is replaced
        // with the current time below.
        long currentTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        // A non-positive stored time skips the interval metric. A current time earlier than the
        // stored one also skips it, so no negative interval is reported. toMinutes truncates, so
        // 5400 s gives 90 and 119 s gives 1.
        if (lastSyncTime > 0 && currentTime >= lastSyncTime) {
            final long lastSyncInterval =
                    TimeUnit.SECONDS.toMinutes(currentTime - lastSyncTime);
            mEventReporter.reportSyncWorkflowIntervalMins(syncTrigger, lastSyncInterval);
        }

        // Update the lastCharonSyncTimeEpoch to current time
        mSyncServiceConfig.setLastCharonSyncTimeEpoch(currentTime);
    }

    /**
     * @return actual instance of DownloadSyncAction for a given DownloadSyncType
     */
    @Nonnull
    @VisibleForTesting
    DownloadSyncAction getSyncActionInstance(@Nonnull final DownloadSyncType downloadSyncType,
                                                       @Nonnegative final long ttlMillis) {

        // Each sync type gets one instance per run. The ttlMillis of the first call is the one
        // passed to the constructor, and later calls with another value return the existing
        // instance unchanged. completeAllSyncActions later overwrites the TTL for every cached
        // action.
        if (!this.mSyncActionMap.containsKey(downloadSyncType)) {

            switch (downloadSyncType) {
                case DELETE_EXPIRED_CONTENT:
                    // The household's current user is captured when the action is created.
                    this.mSyncActionMap.put(downloadSyncType, new DeleteExpiredContentSyncAction(this.mUserDownloadManager,
                            this.mSharedPreferences, new DownloadSyncReporter(DownloadSyncType.DELETE_EXPIRED_CONTENT, this.mEventReporter),
                            this.mIdentity.getHouseholdInfo().getCurrentUser(), ttlMillis));
                    break;
                case DISABLE:
                    this.mSyncActionMap.put(downloadSyncType, new DisableDownloadSyncAction(DownloadErrorCode.NO_SERVER_ENTITLEMENTS,
                            new DownloadSyncReporter(DownloadSyncType.DISABLE, this.mEventReporter), this.mSharedPreferences, ttlMillis));
                    break;
                case LICENSE_REFRESH:
                    this.mSyncActionMap.put(downloadSyncType, new RefreshLicenseSyncAction(this.mUserDownloadManager,
                            this.mSharedPreferences, this.mNetworkConnectionManager, new DownloadSyncReporter(DownloadSyncType.LICENSE_REFRESH,
                            this.mEventReporter), ttlMillis));
                    break;
                case RETRY:
                    this.mSyncActionMap.put(downloadSyncType,
                            new RetryDisabledDownloadSyncAction(this.mSharedPreferences, new DownloadSyncReporter(DownloadSyncType.RETRY, this.mEventReporter), ttlMillis));
                    break;
                // DISPLAY_MESSAGE, and any other type not listed, ends here. Display message
                // actions are built per entry by getDownloadDisplayMessageSyncAction instead.
                default:
                    throw new IllegalArgumentException(String.format("Unsupported DownloadSyncType:%s", downloadSyncType.name()));
            }
        }

        return this.mSyncActionMap.get(downloadSyncType);
    }

    /**
     * Creates a {@link DownloadDisplayMessageSyncAction} for the given {@link SyncEntryAction}.
     */
    @Nonnull
    @VisibleForTesting
    DownloadDisplayMessageSyncAction getDownloadDisplayMessageSyncAction(@Nonnull final SyncEntryAction displayNotificationDataHolder,
                                                                                   @Nonnull final DownloadSyncReporter syncActionReporter,
                                                                                   @Nonnegative final long ttlMillis) {
        // Display message actions are never stored in mSyncActionMap, so completeAllSyncActions
        // does not reach them.
        return new DownloadDisplayMessageSyncAction(
            this.mUserDownloadManager,
            displayNotificationDataHolder,
            syncActionReporter,
            this.mSharedPreferences,
            ttlMillis);
    }

    /**
     * @return a {@link RetryDisabledDownloadSyncAction} for a REFRESH action whose error code is
     * retriable, a {@link RefreshLicenseSyncAction} for any other REFRESH action, a
     * {@link DisableDownloadSyncAction} for a DISABLE action, absent otherwise
     */
    @Nonnull
    @VisibleForTesting
    Optional<DownloadSyncAction> getDownloadSyncAction(@Nonnull final SyncEntryAction.ActionType actionType,
                                                                 @Nullable final MediaErrorCode errorCode,
                                                                 @Nonnegative final long ttlMillis) {
        final Optional<DownloadSyncAction> syncAction;

        // The order of these checks matters. DISABLE is tested first, then REFRESH with a
        // retriable code, then plain REFRESH. Moving the plain REFRESH branch up would make RETRY
        // unreachable.
        if (actionType.equals(SyncEntryAction.ActionType.DISABLE)) {
            syncAction = Optional.of(getSyncActionInstance(DownloadSyncType.DISABLE, ttlMillis));
        } else if (actionType.equals(SyncEntryAction.ActionType.REFRESH) && (errorCode != null) &&
                   RETRIABLE_ERROR_CODES.contains(errorCode)) {
            syncAction = Optional.of(getSyncActionInstance(DownloadSyncType.RETRY, ttlMillis));
        } else if (actionType.equals(SyncEntryAction.ActionType.REFRESH)) {
            syncAction = Optional.of(getSyncActionInstance(DownloadSyncType.LICENSE_REFRESH, ttlMillis));
        } else {
            // NO_ACTION never gets here from performCharonSyncActions, since it is filtered out
            // earlier.
            Preconditions2.failWeakly("Unsupported action type: %s", actionType.getActionName());
            syncAction = Optional.absent();
        }
        return syncAction;
    }

    /**
     * Process a list of {@link SyncEntryAction}.
     *
     * For each {@link SyncEntryAction} containing download display messages
     * (a) It validates whether the user is registered and the associated download still exists.
     * (b) It creates a {@link DownloadDisplayMessageSyncAction} and performs it on the download.
     */
    @VisibleForTesting
    void performDisplayMessageSyncActions(@Nonnull final ImmutableList<SyncEntryAction> syncEntryActions,
                                          @Nonnegative final long ttlMillis) {
        // An empty list returns before a reporter is created.
        if (syncEntryActions.isEmpty()) {
            return;
        }
        final DownloadSyncReporter displayMessageSyncActionReporter =
                new DownloadSyncReporter(DownloadSyncType.DISPLAY_MESSAGE, this.mEventReporter);

        DownloadSyncAction downloadSyncAction = null;

        for (SyncEntryAction entry : syncEntryActions) {
            // This is a separate pass over the same entries, independent of action type. A
            // NO_ACTION entry that carries messages is still handled here.
            if (entry.getDownloadDisplayMessages().isEmpty()) {
                continue;
            }

            final Optional<User> registeredUser = this.mIdentity.getHouseholdInfo().getRegisteredUser(entry.getUserId());

            if (registeredUser.isPresent()) {
                final Optional<UserDownload> userDownload =
                        this.mUserDownloadManager.getDownloadForAsin(entry.getTitleId(),
                                UserDownloadFilter.newOwnerIdFilter(entry.getUserId()));

                if (userDownload.isPresent()) {
                    // A fresh instance is built for every entry, but only the one from the last
                    // matching entry gets onSyncCompleted below. If no entry matches,
                    // onSyncCompleted is never called.
                    downloadSyncAction =
                            getDownloadDisplayMessageSyncAction(entry,
                                                                displayMessageSyncActionReporter,
                                                                ttlMillis);
                    // This calls performSyncAction directly, without shouldAttemptSync or the
                    // "IfNeeded" variant that the other actions use.
                    downloadSyncAction.performSyncAction(userDownload.get());
                }
            }
        }

        if (downloadSyncAction != null) {
            downloadSyncAction.onSyncCompleted();
        }
    }

    /**
     * Performs a download made expired content cleanup
     *
     * @param downloadSet an immutable set of {@link UserDownload}
     * @param ttlMillis time to live in milliseconds
     */
    @VisibleForTesting
    void performExpiredDownloadCleanup(@Nonnull final ImmutableSet<UserDownload> downloadSet, @Nonnegative final long ttlMillis) {
        // The action is created and stored in the map even when the download set is empty, so
        // completeAllSyncActions will still update its TTL and call onSyncCompleted on it at the
        // end of the run.
        final DownloadSyncAction expiredDownloadAction = getSyncActionInstance(DownloadSyncType.DELETE_EXPIRED_CONTENT, ttlMillis);

        // shouldAttemptSync is checked once for the whole set, not per download.
        if (!downloadSet.isEmpty() && expiredDownloadAction.shouldAttemptSync()) {
            performRegularSyncActions(downloadSet, ImmutableList.of(expiredDownloadAction));
        }
    }

    /**
     * 1. Request a sync response from the Charon API for the current user's downloads
     * 2. Perform listed download actions if any
     */
    void performSyncWorkflow(@Nonnull final SyncTrigger syncTrigger) {
        checkNotNull(syncTrigger, "syncTrigger");

        DLog.logf("DWNLD Charon Sync Workflow started");
        reportSyncWorkflowStart(syncTrigger);

        final long ttlMillis = mSyncServiceConfig.getMinimumSyncActionTtlMillis();
        long minutesTillNextSync = this.mSyncServiceConfig.getMinimumMinutesToNextSync();

        // The reset must come first, because every later step reads or fills mSyncActionMap.
        this.resetSyncActionList();
        // The minimum interval is written before the request, so an absent response or a skipped
        // completion still pushes the next attempt out. updateNextCharonSyncTime overwrites it
        // when the run completes.
        setNextCharonSyncTime(minutesTillNextSync);

        // Timing starts after the map reset and provisional scheduling, so those steps are not
        // included in the duration.
        final long startTime = System.nanoTime();

        // Get downloads of the current user that qualify for sync
        final ImmutableSet<UserDownload> unsyncedDownloadSet =
                this.mUserDownloadManager.getDownloads(getDownloadFilterToSyncForOwnerId(
                        mCurrentUser.getAccountId()));

        // This counts the downloads sent in the request, including zero.
        new ValidatedCounterMetricBuilder(CharonMetrics.DOWNLOAD_SYNC_ITEM_COUNT)
            .addNameParameter(CharonApiName.SYNC)
            .setIncrementValue(unsyncedDownloadSet.size())
            .report();

        // Perform sync with Charon API
        final Optional<CharonSyncServiceClient.SyncResponse> syncResponse =
                this.mCharonSyncHelper.getSyncResponse(unsyncedDownloadSet, this.mCurrentUser);
        // With no response, no entry actions or cleanup run, but completion below still runs if
        // the connection checks pass.
        if (syncResponse.isPresent()) {
            final long minutesToNextSyncResponse = syncResponse.get().getMinutesToNextSync();
            // The response value is used only when it is strictly greater than the configured
            // minimum. For example, with a minimum of 60 and a response of 60, the value stays 60
            // and is reported as unexpected.
            if (minutesToNextSyncResponse > minutesTillNextSync) {
                // Only update the minutes for next sync, when it is higher than the minimum value
                minutesTillNextSync = minutesToNextSyncResponse;
            } else {
                // Otherwise, report it
                mEventReporter.reportUnexpectedMinutesToNextSync(minutesToNextSyncResponse);
            }

            // Server actions run first, then expired-content cleanup, then display messages. The
            // cleanup uses the download set read before the request.
            final ImmutableList<SyncEntryAction> syncEntryActions = syncResponse.get().getResults();

            // Perform Charon sync actions
            this.performCharonSyncActions(syncEntryActions, ttlMillis);

            // Perform expired download cleanup
            this.performExpiredDownloadCleanup(unsyncedDownloadSet, ttlMillis);
            // Perform message notification
            this.performDisplayMessageSyncActions(syncEntryActions, ttlMillis);

            DLog.logf("DWNLD Charon Sync Workflow complete");
        } else {
            DLog.warnf("DWNLD No response received from Charon API");
        }

        // When there is no data connection or licenses cannot be refreshed, cached actions are not
        // completed. lastCharonSyncTimeEpoch is not updated, and no end or duration metric is
        // sent. The next sync time then stays at the minimum written at the start of the run.
        if (this.mNetworkConnectionManager.hasDataConnection() && this.mUserDownloadManager.canRefreshLicenses()) {
            // complete remaining sync operations
            this.completeAllSyncActions(TimeUnit.MINUTES.toMillis(minutesTillNextSync));

            // Update next sync time
            this.updateNextCharonSyncTime(minutesTillNextSync, syncTrigger);

            // Reports the sync workflow duration
            this.reportSyncWorkflowEnd(syncTrigger);
            this.reportSyncWorkflowCompletionDuration(syncTrigger, startTime);
        }

        // The map is cleared, not nulled, so it stays usable until the next reset.
        this.mSyncActionMap.clear();
    }

    /**
     * Resets the list of actions that are performed after a Sync Workflow completes.
     */
    @VisibleForTesting
    void resetSyncActionList() {
        // Every run starts from an empty map, so no action instance or TTL carries over between
        // runs.
        mSyncActionMap = new HashMap<>();
    }

    /**
     * Return if Charon API Sync operation can be performed at this instant based on
     * {@link SyncServiceConfig#getNextCharonSyncTimeEpoch()} and connection status.
     *
     * @return true if Charon API Sync operation can be performed at this instant based on
     * {@link SyncServiceConfig#getNextCharonSyncTimeEpoch()}, false otherwise.
     */
    public boolean shouldAttemptSync() {
        final long nextCharonSyncTime = this.mSyncServiceConfig.getNextCharonSyncTimeEpoch();

        // Both sides are epoch seconds; setNextCharonSyncTime stores the value in seconds.
        boolean sync = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) >= nextCharonSyncTime;

        // The skip metric is sent only when the time is due but the connection or license check
        // fails.
        if (sync && (!this.mNetworkConnectionManager.hasDataConnection() ||
                     !this.mUserDownloadManager.canRefreshLicenses())) {
            sync = false;
            UserDownloadEventReporter.reportCharonSyncSkippingPmet(CharonMetrics.CharonSyncSkippingType.SYNC_WORKFLOW);
        }

        DLog.logf("DWNLD ShouldAttemptSync %b, scheduled sync time: %d", sync, nextCharonSyncTime);

        return sync;
    }

    private void setNextCharonSyncTime(@Nonnegative final long minutesTillNextSync) {
        // For example, at 1,000,000 s with 30 minutes this stores 1,001,800.
        long startSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        long nextSyncSeconds = TimeUnit.MINUTES.toSeconds(minutesTillNextSync);
        this.mSyncServiceConfig.setNextCharonSyncTimeEpoch(startSeconds + nextSyncSeconds);
    }

    /**
     * Creates {@link CharonSyncWorkflow} instances.
     */
    public static class Factory {
        private static final String PAGINATION_EXECUTOR_NAME = "CharonSyncPaginationExecutor";

        private final DownloadSharedComponents mSharedComponents;
        private final UserDownloadManager mDownloadManager;

        /**
         * Create a new instance of CharonSyncWorkflow Factory
         */
        public Factory(
            @Nonnull final DownloadSharedComponents sharedComponents,
            @Nonnull final UserDownloadManager downloadManager) {
            mSharedComponents = checkNotNull(sharedComponents, "sharedComponents");
            mDownloadManager = checkNotNull(downloadManager, "downloadManager");
        }

        /**
         * Create a new instance of CharonSyncWorkflow
         */
        @Nonnull
        CharonSyncWorkflow createWorkflow(@Nonnull final Context context,
                                          @Nonnull final SharedPreferences sharedPreferences,
                                          @Nonnull final User currentUser) {
            // Every workflow gets its own single-threaded scheduler for the pagination runnable.
            return new CharonSyncWorkflow(
                context,
                mDownloadManager,
                mDownloadManager.getEventReporter(),
                mSharedComponents.getConnectionManager(),
                mSharedComponents.getIdentity(),
                sharedPreferences,
                new CharonSyncHelper(currentUser, mSharedComponents.getServiceClient()),
                SyncServiceConfig.getInstance(),
                ScheduledExecutorBuilder.newBuilder(PAGINATION_EXECUTOR_NAME)
                    .withFixedThreadPoolSize(1)
                    .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                    .build(),
                currentUser);
        }
    }
}
