/*
 * Repairs missing download licenses as one kind of download sync action, reporting each download
 * as a success, a no-op or a failure through the inherited report methods. The sync-time key,
 * shared preferences and check interval are handed to the base class, whose own shouldAttemptSync
 * is consulted only after network and license-refresh availability pass. A process-wide first-run
 * flag lets one pass through regardless of that interval check.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * {@link DownloadSyncAction} to be used to repair missing licenses.
 */
public class RepairLicenseSyncAction extends DownloadSyncAction {
    /**
     * Key handed to the base class together with the preferences and interval, taken from the
     * LICENSE_REPAIR sync type.
     */
    static final String SYNC_TIME_KEY = DownloadSyncType.LICENSE_REPAIR.getSyncActionTtlKey();


    /**
     * Allows a one time check on the first sync attempt of this process, regardless of the
     * check interval.
     */
    private static final AtomicBoolean sFirstRun = new AtomicBoolean(true);

    @Nonnull
    private final UserDownloadManager mUserDownloadManager;

    @Nonnull
    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Uses the missing-license check frequency from SyncServiceConfig as the interval; otherwise
     * it is the same as the five-argument constructor.
     */
    RepairLicenseSyncAction(@Nonnull final UserDownloadManager userDownloadManager, @Nonnull final SharedPreferences deviceSyncPreferences,
            @Nonnull final NetworkConnectionManager networkConnectionManager, @Nonnull final DownloadSyncReporter downloadSyncReporter) {
        this(userDownloadManager, deviceSyncPreferences, networkConnectionManager, downloadSyncReporter, SyncServiceConfig.getInstance().getDownloadMissingLicenseCheckFrequency());
    }

    RepairLicenseSyncAction(@Nonnull final UserDownloadManager userDownloadManager, @Nonnull final SharedPreferences deviceSyncPreferences,
            @Nonnull final NetworkConnectionManager networkConnectionManager, @Nonnull final DownloadSyncReporter downloadSyncReporter,
            @Nonnegative final long checkLicenseInterval) {
        super(SYNC_TIME_KEY, downloadSyncReporter, deviceSyncPreferences, checkLicenseInterval);

        // checkNotNull throws a NullPointerException carrying the given name when an argument is
        // null, so wrong wiring fails at construction and not during a sync.
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "UserDownloadManager");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "NetworkConnectionManager");
    }

    @Override
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        // Builds a new set on each call: every TERMINAL_DOWNLOAD_STATES entry plus QUEUED; an
        // ImmutableSet keeps one copy if QUEUED is already in the terminal set.
        return ImmutableSet.<UserDownloadState>builder().addAll(TERMINAL_DOWNLOAD_STATES).add(UserDownloadState.QUEUED).build();
    }

    @Override
    void performSyncAction(@Nonnull final UserDownload userDownload) {
        try {
            // A true result is treated as a repaired license; false is reported as a no-op with no
            // message.
            if (mUserDownloadManager.refreshLicenseIfMissing(userDownload, LicenseOperationCause.AUTOMATIC_SYNC_ACQUIRE_MISSING_LICENSE)) {
                // The missing license was repaired, so remove any existing alert message
                if (!userDownload.getDownloadDisplayMessages().isEmpty()) {
                    // Only the ALERT location is cleared, and the isEmpty check skips the delete
                    // call when the download holds no display messages.
                    mUserDownloadManager.deleteDisplayMessage(userDownload, DownloadDisplayMessage.MessageLocation.ALERT);
                }

                addSuccessReport(userDownload, "license repaired");
            } else {
                addNoOpReport(userDownload, Optional.<String>absent());
            }
        } catch (LicenseQueryException lqe) {
            DLog.warnf("License refresh failed for %s with error %s", userDownload, lqe.getErrorCode());
            // The query failure is logged and reported with its error code as both the text and
            // the code, and it is not rethrown.
            addFailureReport(userDownload, lqe.getErrorCode().toString(), lqe.getErrorCode());
        }
    }

    /**
     * We allow this sync action to (try to) be repaired if we have connectivity and we can validate licenses, and either
     * this is the first run or it has been more than an interval since the last sync operation.
     */
    @Override
    public boolean shouldAttemptSync() {
        // Order matters: getAndSet(false) is reached only when a data connection exists and
        // licenses can be refreshed, so the first-run pass is not used up while offline. For
        // example, a first call with no connection returns false and leaves sFirstRun true; once
        // it is spent, the base interval check decides.
        return mNetworkConnectionManager.hasDataConnection() && mUserDownloadManager.canRefreshLicenses() && (sFirstRun.getAndSet(false) || super.shouldAttemptSync());
    }
}
