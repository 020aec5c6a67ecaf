/*
 * Runs single download sync actions by hand against a download the download manager already holds,
 * for debugging. Each method makes a new reporter for its sync type, fetches the stored download
 * matching the argument, and performs its action or actions with 240 minutes converted to
 * milliseconds (14,400,000). It then clears the reporter. The preferences and network manager
 * captured at construction are shared by every action.
 */
package com.amazon.avod.userdownload.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.service.charon.SyncEntryAction;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Helper for manually running download sync actions, for debugging purposes only
 *
 */
public class CharonSyncManualTestHelper {
    private final UserDownloadManager mUserDownloadManager;
    private final SharedPreferences mSharedPreferences;
    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Takes the default shared preferences of the given context; the download manager and network
     * manager come from their getInstance calls.
     */
    public CharonSyncManualTestHelper(@Nonnull final Context context) {
        mUserDownloadManager = UserDownloadManager.getInstance();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mNetworkConnectionManager = NetworkConnectionManager.getInstance();
    }

    public void performDisableDownloadSyncActionDebugUseOnly(@Nonnull final UserDownload download) {
        final DownloadSyncReporter reporter = new DownloadSyncReporter(DownloadSyncType.DISABLE, mUserDownloadManager.getEventReporter());
        final DisableDownloadSyncAction disableDownloadSyncAction =
                new DisableDownloadSyncAction(DownloadErrorCode.NO_SERVER_ENTITLEMENTS, reporter, mSharedPreferences, TimeUnit.MINUTES.toMillis(240));
        // Calls get without checking for a match, so a download with no stored match makes Guava's
        // Optional throw IllegalStateException here, before the reporter is cleared.
        disableDownloadSyncAction.performSyncAction(mUserDownloadManager.getDownload(UserDownloadFilter.matches(download)).get());

        reporter.clearReportForDebugUseOnly();
    }

    public void performDownloadDisplayMessageSyncActionDebugUseOnly(@Nonnull final UserDownload download,
                                                                    @Nonnull final ImmutableList<SyncEntryAction> actions) {
        final DownloadSyncReporter reporter = new DownloadSyncReporter(DownloadSyncType.DISPLAY_MESSAGE, mUserDownloadManager.getEventReporter());
        // One action is built per entry, all writing to the same reporter and each re-fetching the
        // stored download; an empty list performs nothing, and an unmatched download throws on the
        // first entry.
        for(final SyncEntryAction action : actions) {
            final DownloadDisplayMessageSyncAction downloadDisplayMessageSyncAction =
                    new DownloadDisplayMessageSyncAction(mUserDownloadManager, action, reporter, mSharedPreferences, TimeUnit.MINUTES.toMillis(240));
            downloadDisplayMessageSyncAction.performSyncAction(mUserDownloadManager.getDownload(UserDownloadFilter.matches(download)).get());
        }
        // Cleared once, after every entry has run.
        reporter.clearReportForDebugUseOnly();
    }

    public void performRefreshLicenseSyncActionDebugUseOnly(@Nonnull final UserDownload download) {
        final DownloadSyncReporter licenseRepairReporter = new DownloadSyncReporter(DownloadSyncType.LICENSE_REPAIR, mUserDownloadManager.getEventReporter());
        final DownloadSyncReporter licenseRefreshReporter = new DownloadSyncReporter(DownloadSyncType.LICENSE_REFRESH, mUserDownloadManager.getEventReporter());

        final Optional<UserDownload> manuallyCreatedDownload = mUserDownloadManager.getDownload(UserDownloadFilter.matches(download));
        // When no stored download matches, neither action runs and neither reporter is cleared.
        if(manuallyCreatedDownload.isPresent()) {
            final RepairLicenseSyncAction repairLicenseSyncAction =  new RepairLicenseSyncAction(
                    mUserDownloadManager, mSharedPreferences, mNetworkConnectionManager, licenseRepairReporter, TimeUnit.MINUTES.toMillis(240));
            final RefreshLicenseSyncAction refreshLicenseSyncAction = new RefreshLicenseSyncAction(
                    mUserDownloadManager, mSharedPreferences, mNetworkConnectionManager, licenseRefreshReporter, TimeUnit.MINUTES.toMillis(240));

            //Move through both sync actions for "refresh license"
            repairLicenseSyncAction.performSyncAction(manuallyCreatedDownload.get());
            // Repair always runs before refresh on the same stored download, each with its own
            // reporter of the matching sync type.
            refreshLicenseSyncAction.performSyncAction(manuallyCreatedDownload.get());
            // Both reporters are cleared only after both actions have finished.
            licenseRepairReporter.clearReportForDebugUseOnly();
            licenseRefreshReporter.clearReportForDebugUseOnly();
        }
    }

    public void performRetryDisabledDownloadSyncActionDebugUseOnly(@Nonnull final UserDownload download) {
        final DownloadSyncReporter reporter = new DownloadSyncReporter(DownloadSyncType.RETRY, mUserDownloadManager.getEventReporter());
        final Optional<UserDownload> manuallyCreatedDownload = mUserDownloadManager.getDownload(UserDownloadFilter.matches(download));
        // Unlike the disable path, a missing match here is skipped quietly rather than throwing.
        if(manuallyCreatedDownload.isPresent()) {
            final RetryDisabledDownloadSyncAction retryDisabledDownloadSyncAction =
                    new RetryDisabledDownloadSyncAction(mSharedPreferences, reporter, TimeUnit.MINUTES.toMillis(240));
            retryDisabledDownloadSyncAction.performSyncAction(manuallyCreatedDownload.get());

            reporter.clearReportForDebugUseOnly();
        }
    }
}
