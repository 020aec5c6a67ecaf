/*
 * Queries the license state of queued, downloaded and errored downloads so downloaded content
 * stays playable, and reports each outcome to the sync reporter. When a synced license is invalid
 * but can be refreshed, it resets the license-repair action's TTL so that action becomes due. The
 * whole action is skipped while the download manager cannot refresh licenses, and the inherited
 * stored-time gate is bypassed once per process, on the first check that gets past that condition.
 */
package com.amazon.avod.userdownload.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.internal.UserDownloadLicenseHelper;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Regularly runs on user downloads to check their License statuses, to make sure downloaded content remains playable.
 */
public class CheckLicenseStateSyncAction extends DownloadSyncAction {
    static final String SYNC_TIME_KEY = DownloadSyncType.CHECK_LICENSE_STATE.getSyncActionTtlKey();
    /**
     * Shared by every instance in the process: the first shouldAttemptSync call that reaches it
     * flips it to false, so only that one call ignores the stored next sync time.
     */
    private static final AtomicBoolean sFirstRun = new AtomicBoolean(true);

    private final UserDownloadManager mUserDownloadManager;
    private final Context mContext;

    CheckLicenseStateSyncAction(final UserDownloadManager userDownloadManager,
                                final SharedPreferences sharedPreferences,
                                final DownloadSyncReporter downloadSyncReporter,
                                final Context context) {
        // Takes its TTL from the configured missing-license check frequency.
        this(userDownloadManager,
                sharedPreferences,
                downloadSyncReporter,
                SyncServiceConfig.getInstance().getDownloadMissingLicenseCheckFrequency(),
                context);
    }

    CheckLicenseStateSyncAction(final UserDownloadManager userDownloadManager,
                                final SharedPreferences sharedPreferences,
                                final DownloadSyncReporter downloadSyncReporter,
                                final long syncTTL,
                                final Context context) {
        super(SYNC_TIME_KEY, downloadSyncReporter, sharedPreferences, syncTTL);
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        // Adds QUEUED to the terminal states DOWNLOADED and ERROR, so queued downloads have their
        // license checked too.
        return ImmutableSet.copyOf(Sets.<UserDownloadState>union(
                TERMINAL_DOWNLOAD_STATES, Sets.newHashSet(UserDownloadState.QUEUED)));
    }

    @Override
    public void performSyncAction(final UserDownload userDownload) {
        try {
            // A false result is recorded as a no-op with no message, and nothing else is done for
            // this download.
            if (!mUserDownloadManager.syncLicenseState(userDownload, LicenseOperationCause.AUTOMATIC_LICENSE_SYNC_ACTION)) {
                addNoOpReport(userDownload, Optional.<String>absent());
                return;
            }
            // Re-reads the download so the checks below see the record as stored after the sync,
            // not the object that was passed in.
            final UserDownload syncedDownload = mUserDownloadManager.getDownload(UserDownloadFilter.matches(userDownload)).orNull();

            if (syncedDownload == null) {
                // after sync the download was deleted
                addFailureReport(userDownload, "download was deleted", CharonSyncErrorType.SYNC_FAIL_SINCE_DOWNLOAD_DELETED);
            } else {
                // if license was invalid, but is currently repairable, then reset the syncAction so we can try to repair the license
                addSuccessReport(userDownload, String.format("error=%s, record=%s", syncedDownload.getErrorCode().orNull(), syncedDownload.getDrmRecord().orNull()));
                if (!UserDownloadLicenseHelper.hasValidLicense(syncedDownload)
                        && UserDownloadLicenseHelper.hasRefreshLicensePrerequisites(syncedDownload)) {
                    DownloadSyncManager.resetSyncActionTTL(mContext, DownloadSyncType.LICENSE_REPAIR);
                }
            }
        } catch (final LicenseQueryException exception) {
            // Query failures are caught here and become failure reports carrying the exception's
            // own error code, so performSyncAction returns normally.
            addFailureReport(userDownload, String.format("%s - %s", exception.getErrorCode(), exception.getMessage()), exception.getErrorCode());
        }
    }

    @Override
    public boolean shouldAttemptSync() {
        // canRefreshLicenses is checked first and short-circuits, so while it is false sFirstRun
        // is not consumed and the TTL-free first run is kept for later; after that, calls fall
        // back to the base check that the stored next sync time has passed.
        return mUserDownloadManager.canRefreshLicenses() && (sFirstRun.getAndSet(false) || super.shouldAttemptSync());
    }
}
