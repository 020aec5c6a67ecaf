/*
 * Runs one pass of download sync: after initialize has supplied a Context and an action factory,
 * performSync reads the current user and event reporter, may reset every action's stored TTL time,
 * then runs license health checks, either the Charon workflow or license repair/refresh plus
 * expired-content cleanup, and finally metadata and image updates. Each group is built as a new
 * list of DownloadSyncAction objects, filtered by shouldAttemptSync, and handed to
 * performSyncActions. The private run methods read fields that performSync sets first, so they
 * only work when called from inside it. The whole pass holds the instance lock.
 */
package com.amazon.avod.userdownload.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.avod.identity.User;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Runs the download sync work. This includes work such as:
 * <ul>
 *     <li>Checking the license state of downloads.</li>
 *     <li>Refreshing downloads that need refreshing.</li>
 *     <li>Repairing downloads that need repairing.</li>
 *     <li>Deleting expired content</li>
 *     <li>Refreshing metadata and downloading images for downloads.</li>
 * </ul>
 */
@NotThreadSafe
public class DownloadSyncManager {

    /**
     * Triggers that force a sync, resetting the TTLs of all sync actions first.
     */
    private static final ImmutableList<SyncTrigger> FORCE_SYNC_TRIGGERS = ImmutableList.of(
            SyncTrigger.GLOBAL_SYNC,
            SyncTrigger.DOWNLOADS_FORCE_SYNC,
            SyncTrigger.LANGUAGE_CHANGE
    );

    /**
     * Supplies the connection manager for the license repair and refresh actions and the identity
     * used to find the current user.
     */
    @Nonnull
    private final DownloadSharedComponents mSharedComponents;

    /**
     * Source of the downloads to sync; it is asked again for each download before every action.
     */
    @Nonnull
    private final UserDownloadManager mUserDownloadManager;

    /**
     * Started and completed around the assignments in initialize, and checked at the start of
     * performSync before any Context-dependent field is used.
     */
    @Nonnull
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    /**
     * Together with SyncServiceConfig, decides whether the Charon workflow replaces license
     * repairs and expired-content cleanup.
     */
    @Nonnull
    private final CharonSyncConfig mCharonSyncConfig = CharonSyncConfig.getInstance();

    @Nonnull
    private final CharonSyncWorkflow.Factory mCharonSyncFactory;

    /**
     * Null until initialize runs; used for TTL resets and passed to the license health check
     * action.
     */
    @Nullable
    private Context mContext;

    /**
     * Null until initialize runs, yet runDownloadUpdates dereferences it directly, so performSync
     * must only follow initialize.
     */
    @Nullable
    private ExternalSyncActionFactory mExternalSyncActionFactory;

    /**
     * The Context's default preferences, the same store resetSyncActionTTL writes to, and handed
     * to every action built here.
     */
    @Nullable
    private SharedPreferences mSharedPreferences;

    /**
     * Replaced at the start of every performSync; each DownloadSyncReporter built during that pass
     * wraps it.
     */
    @Nullable
    private UserDownloadEventReporter mEventReporter;

    /**
     * Not set by the constructor; assigned in performSync before any action or workflow reads it,
     * and may be absent.
     */
    @Nonnull
    private Optional<User> mCurrentUser;

    /**
     * Only Context-free state is set here; Context, preferences and the external factory wait for
     * initialize.
     */
    public DownloadSyncManager(@Nonnull final DownloadSharedComponents sharedComponents,
                               @Nonnull final UserDownloadManager downloadManager) {
        mSharedComponents = Preconditions.checkNotNull(sharedComponents, "sharedComponents");
        mUserDownloadManager = Preconditions.checkNotNull(downloadManager, "downloadManager");
        mCharonSyncFactory = new CharonSyncWorkflow.Factory(mSharedComponents, mUserDownloadManager);
    }

    // Sync covers the downloads of all users.
    private ImmutableSet<UserDownload> getAllDownloadsToSync() {
        return mUserDownloadManager.getAllDownloadsForAllUsers();
    }

    /**
     * Returns the sync actions that should run.
     *
     * @param downloadSyncActions DownloadSyncActions created for this sync.
     * @return List of the sync actions whose {@link DownloadSyncAction#shouldAttemptSync()} is true.
     */
    private static List<DownloadSyncAction> getDownloadSyncActionsToRun(final ImmutableList<DownloadSyncAction> downloadSyncActions) {
        // Keeps the input order, so actions run in the order each run method lists them; if none
        // is due the list is empty and performSyncActions does nothing.
        final List<DownloadSyncAction> downloadSyncActionsToRun = Lists.newArrayList();

        for (final DownloadSyncAction downloadSyncAction : downloadSyncActions) {
            if (downloadSyncAction.shouldAttemptSync()) {
                downloadSyncActionsToRun.add(downloadSyncAction);
            }
        }

        return downloadSyncActionsToRun;
    }

    /**
     * Without a current user the workflow is never built. A forced trigger skips the workflow's
     * own shouldAttemptSync check, so it runs even when that check returns false.
     */
    private void performCharonSyncWorkflow(@Nonnull final SyncTrigger syncTrigger, @Nonnull final boolean isForcedSync) {
        if (mCurrentUser.isPresent()) {
            // A new workflow is created on every call from the current context, preferences and
            // user.
            final CharonSyncWorkflow charonSyncWorkflow = mCharonSyncFactory.createWorkflow(mContext, mSharedPreferences, mCurrentUser.get());

            if (isForcedSync || charonSyncWorkflow.shouldAttemptSync()) {
                charonSyncWorkflow.performSyncWorkflow(syncTrigger);
            }
        } else {
            DLog.warnf("DWNLD Failed to access the current user.");
        }
    }

    /*
     * Runs every action on the current state of each download, then notifies the actions that the sync is complete.
     */
    private void performSyncActions(final List<DownloadSyncAction> downloadSyncActions) {
        // An empty list skips the log line, the download scan and every onSyncCompleted call.
        if (!downloadSyncActions.isEmpty()) {
            DLog.logf("DWNLD Downloads syncing for actions %s", downloadSyncActions.toString());

            // A snapshot of all users' downloads, taken once per action group.
            ImmutableSet<UserDownload> downloadsToSync = getAllDownloadsToSync();

            for (final UserDownload download : downloadsToSync) {
                for (final DownloadSyncAction downloadSyncAction : downloadSyncActions) {
                    // Each action looks the download up again, so it sees the state left by the
                    // previous action and skips a download that is gone since the snapshot.
                    final Optional<UserDownload> downloadOptional = mUserDownloadManager.getDownload(UserDownloadFilter.matches(download));

                    if (downloadOptional.isPresent()) {
                        downloadSyncAction.performSyncActionIfNeeded(downloadOptional.get());
                    }
                }
            }

            // Called once per due action, only after every download has been visited.
            for (final DownloadSyncAction downloadSyncAction : downloadSyncActions) {
                downloadSyncAction.onSyncCompleted();
            }
        }
    }

    /**
     * Each type gets its own System.currentTimeMillis call, so the stored values may differ by a
     * few milliseconds.
     */
    private void resetAllTTLs(final Context context) {
        for (final DownloadSyncType downloadSyncType : DownloadSyncType.values()) {
            resetSyncActionTTL(context, downloadSyncType);
        }
    }

    /**
     * Resets a sync actions TTL by modifying the shared preferences.
     * @param context Calling context
     * @param syncType DownloadSyncType that defines the sync that should be refreshed.
     */
    public static void resetSyncActionTTL(@Nonnull final Context context, @Nonnull final DownloadSyncType syncType) {
        Preconditions.checkNotNull(context, "context");
        Preconditions.checkNotNull(syncType, "syncType");

        // Writes the current wall-clock time in milliseconds under the type's TTL key;
        // RefreshLicenseSyncAction hands that same key and these default preferences to its base
        // class. apply() updates the in-memory preferences at once and writes to disk in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(syncType.getSyncActionTtlKey(), System.currentTimeMillis())
                .apply();
    }

    private void runDownloadUpdates(final Context context) {
        // Both actions come from the factory passed to initialize; only the metadata action gets
        // the current user, which may be absent.
        final ImmutableList<DownloadSyncAction> downloadUpdateFlowSyncActions = ImmutableList.of(
                mExternalSyncActionFactory.newRefreshMetadataSyncAction(mSharedPreferences, mCurrentUser,
                        new DownloadSyncReporter(DownloadSyncType.METADATA_REFRESH, mEventReporter)),
                mExternalSyncActionFactory.newDownloadImagesSyncAction(mSharedPreferences,
                        new DownloadSyncReporter(DownloadSyncType.DOWNLOAD_IMAGES, mEventReporter))
        );

        performSyncActions(getDownloadSyncActionsToRun(downloadUpdateFlowSyncActions));
    }

    /**
     * Run sync action to remove any expired content.
     */
    private void runExpiredDownloadCleanup() {
        // Runs only on the non-Charon path; the action also receives the possibly absent current
        // user.
        final ImmutableList<DownloadSyncAction> deleteExpiredContentSyncActions = ImmutableList.of(
            new DeleteExpiredContentSyncAction(mUserDownloadManager,
                                               mSharedPreferences,
                                               new DownloadSyncReporter(DownloadSyncType.DELETE_EXPIRED_CONTENT,
                                                                        mEventReporter),
                                               mCurrentUser)
        );

        performSyncActions(getDownloadSyncActionsToRun(deleteExpiredContentSyncActions));
    }

    private void runLicenseHealthChecks(final Context context) {
        // The only action given the Context; this group runs on every sync, before the Charon
        // decision.
        final ImmutableList<DownloadSyncAction> licenseHealthCheckSyncActions = ImmutableList.of(
                new CheckLicenseStateSyncAction(mUserDownloadManager, mSharedPreferences,
                        new DownloadSyncReporter(DownloadSyncType.CHECK_LICENSE_STATE, mEventReporter), context)
        );

        performSyncActions(getDownloadSyncActionsToRun(licenseHealthCheckSyncActions));
    }

    private void runLicenseRepairs() {
        // Repair is listed before refresh, so for each download the refresh sees the download as
        // the repair left it.
        final ImmutableList<DownloadSyncAction> licenseRepairSyncActions = ImmutableList.of(
                new RepairLicenseSyncAction(mUserDownloadManager, mSharedPreferences,
                        mSharedComponents.getConnectionManager(),
                        new DownloadSyncReporter(DownloadSyncType.LICENSE_REPAIR, mEventReporter)),
                new RefreshLicenseSyncAction(mUserDownloadManager, mSharedPreferences,
                        mSharedComponents.getConnectionManager(),
                        new DownloadSyncReporter(DownloadSyncType.LICENSE_REFRESH, mEventReporter))
        );

        performSyncActions(getDownloadSyncActionsToRun(licenseRepairSyncActions));
    }

    //
    // Exposed initialize and public API call.
    //

    /**
     * Finish initialization now that {@link Context} exists.
     */
    public void initialize(@Nonnull final Context context, @Nonnull final ExternalSyncActionFactory externalSyncActionFactory) {
        // The latch brackets the field assignments below; performSync checks it before using any
        // of them.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);

        mContext = Preconditions.checkNotNull(context, "context");
        mExternalSyncActionFactory = Preconditions.checkNotNull(externalSyncActionFactory, "externalSyncActionFactory");
        // The same preferences that resetSyncActionTTL edits, so forced TTL resets reach the
        // actions built from them.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        mInitializationLatch.complete();
    }

    public void performSync(@Nonnull final SyncTrigger syncTrigger) {
        // Serializes whole passes, because each pass overwrites shared fields such as mCurrentUser
        // and mEventReporter.
        synchronized (this) {
            mInitializationLatch.checkInitialized();
            // Must run off the main thread: the next line blocks, and the actions do license and
            // network work.
            Preconditions2.checkNotMainThread();
            Preconditions.checkNotNull(syncTrigger, "syncTrigger");
            // Blocks without reacting to interrupts until the download manager has initialized
            // with its media components.
            mUserDownloadManager.waitOnInitializationWithMediaComponentsUninterruptibly();

            // Determine which Charon Flow this sync request should enter.
            mCharonSyncConfig.triggerWeblab();
            DLog.logf("DWNLD DownloadSyncManager#mDownloadSyncWeblab: %s (%s)",
                    mCharonSyncConfig.getWeblabName(), mCharonSyncConfig.getTreatment());

            // Get a reporter, so we can log some metrics over the sync.
            mEventReporter = mUserDownloadManager.getEventReporter();
            // Read anew on every sync, so a user change between syncs is picked up by the next
            // pass.
            mCurrentUser = mSharedComponents.getIdentity()
                    .getHouseholdInfo()
                    .getCurrentUser();
            // Both flags must be true to take the Charon path; otherwise repairs and cleanup run
            // instead.
            final boolean isCharonEnabled = mCharonSyncConfig.isCharonSyncEnabled()
                    && SyncServiceConfig.getInstance().getAllowCharonSync();
            // Only the three listed triggers force a sync; any other trigger leaves TTLs as they
            // are and lets the Charon workflow apply its own check.
            final boolean isForceTrigger = FORCE_SYNC_TRIGGERS.contains(syncTrigger);

            // The trigger metric is sent for every sync, forced or not.
            UserDownloadEventReporter.reportDownloadSyncTriggerPmet(syncTrigger);
            if (isForceTrigger) {
                // Happens before any action is built, so their shouldAttemptSync checks read the
                // reset times.
                resetAllTTLs(mContext);
            }

            DLog.logf("DWNLD Starting Download Sync. Forced ? %b", isForceTrigger);

            // Runs on both paths, ahead of the Charon workflow or the repairs.
            runLicenseHealthChecks(mContext);
            if (isCharonEnabled) {
                performCharonSyncWorkflow(syncTrigger, isForceTrigger);
            } else {
                runLicenseRepairs();
                runExpiredDownloadCleanup();
            }
            // Refresh metadata and images of the downloads.
            runDownloadUpdates(mContext);

            // These two calls come last, after every action group has changed the downloads.
            mUserDownloadManager.refreshCurrentTask();
            mUserDownloadManager.performAvailabilityBaseline();
        }
    }

}
