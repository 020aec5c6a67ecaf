package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Refreshes the licenses of downloads during sync, where allowed.
 */
public class RefreshLicenseSyncAction extends DownloadSyncAction {

    /**
     * The key under which to store the last sync time.
     */
    static final String SYNC_TIME_KEY = DownloadSyncType.LICENSE_REFRESH.getSyncActionTtlKey();

    /**
     * A refresh time value indicating it has not been initialized.
     */
    private static int INVALID_LAST_REFRESH_TIME = -1;

    @Nonnull
    private UserDownloadManager mUserDownloadManager;

    @Nonnull
    private NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Constructor.
     *
     * @param downloadManager {@link UserDownloadManager} to hold download data and refresh licenses
     * @param sharedPreferences {@link SharedPreferences} for storing the sync time.
     * @param connectionManager {@link NetworkConnectionManager} to check network connectivity
     * @param syncReporter {@link DownloadSyncReporter} to use for reporting sync action metrics.
     */
    RefreshLicenseSyncAction(@Nonnull final UserDownloadManager downloadManager,
                             @Nonnull final SharedPreferences sharedPreferences,
                             @Nonnull final NetworkConnectionManager connectionManager,
                             @Nonnull final DownloadSyncReporter syncReporter) {
        // Uses the configured refresh frequency. The other constructor lets a caller set the
        // frequency directly.
        this(
            downloadManager,
            sharedPreferences,
            connectionManager,
            syncReporter,
            // Load the Sync Action Frequency Settings to ensure we run Sync Actions at an appropriate cadence.
            SyncServiceConfig.getInstance().getDownloadRefreshLicenseSyncFrequency()
        );
    }

    /**
     * Constructor that overrides the sync action frequency.
     */
    RefreshLicenseSyncAction(@Nonnull final UserDownloadManager downloadManager,
                             @Nonnull final SharedPreferences sharedPreferences,
                             @Nonnull final NetworkConnectionManager connectionManager,
                             @Nonnull final DownloadSyncReporter syncReporter,
                             @Nonnegative final long syncActionFrequencySec) {
        // The base class gets the LICENSE_REFRESH TTL key, which is the same key
        // DownloadSyncManager resets on a forced sync.
        super(SYNC_TIME_KEY, syncReporter, sharedPreferences, syncActionFrequencySec);
        mUserDownloadManager = Preconditions.checkNotNull(downloadManager);
        mNetworkConnectionManager = Preconditions.checkNotNull(connectionManager, "NetworkConnectionManager");
    }

    @Override
    public boolean shouldAttemptSync() {
        // Evaluation short-circuits in order, so the network and license checks run only when the
        // base check passes.
        return super.shouldAttemptSync()
                // Check for data connection or future calls will fail.
                && mNetworkConnectionManager.hasDataConnection()
                // Can refresh licenses against the current Network.
                && mUserDownloadManager.canRefreshLicenses();
    }

    /**
     * Refreshes the license for the passed in  {@link UserDownload}.
     *
     * @param download {@link UserDownload} to refresh if necessary
     */
    @Override
    void performSyncAction(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "Download");

        try {
            // Retrieve last refresh to determine duration since last success.
            long lastSuccessRefreshSecs = INVALID_LAST_REFRESH_TIME;
            // The value stays at -1 when the download has no DRM record. In that case no duration
            // is reported, but the refresh and the success report still happen.
            if (download.getDrmRecord().isPresent()) {
                // Read before refreshing so that it can be compared with the record read
                // afterwards.
                lastSuccessRefreshSecs = download.getDrmRecord().get().getLastLicenseRefreshSecs();
            }

            // When no refresh happens, nothing is reported for this download, neither a success
            // nor a no-op.
            boolean wasRefreshed = mUserDownloadManager.refreshLicenseIfAllowed(
                    download, LicenseOperationCause.AUTOMATIC_SYNC_REFRESH_EXPIRABLE_LICENSE);

            // Report metrics if the download was actually refreshed.
            if (wasRefreshed) {
                // If the last successful refresh was successfully recorded
                if (lastSuccessRefreshSecs != INVALID_LAST_REFRESH_TIME) {

                    // The download is looked up again to read the refresh time stored after the
                    // refresh. If the download can no longer be found, no duration is reported.
                    final Optional<UserDownload> targetDownloadAfterSync =
                            mUserDownloadManager.getDownload(UserDownloadFilter.matches(download));

                    // Acquire current drm_record, so we can report the most accurate status of the Sync.
                    if (targetDownloadAfterSync.isPresent()) {
                        final DrmRecord drmRecord = targetDownloadAfterSync.get().getDrmRecord().get();

                        final long currentRefreshSuccessSec = drmRecord.getLastLicenseRefreshSecs();
                        // Minutes are truncated, so a change from 1000 to 1119 seconds gives 1.
                        final long durationSinceLastRefreshMins =
                                TimeUnit.SECONDS.toMinutes(currentRefreshSuccessSec - lastSuccessRefreshSecs);

                        DLog.logf("DWNLD duration-since-last-successful-refresh in minutes: %d", durationSinceLastRefreshMins);

                        // Metric over the DurationSinceLastSuccessfulSyncSecs for refresh.
                        this.reportDurationSinceLastSuccessfulSyncSecs(drmRecord.getDrmScheme(),
                                currentRefreshSuccessSec - lastSuccessRefreshSecs);
                    }
                }

                // Clear out any alert messages that may be present.
                if (!download.getDownloadDisplayMessages().isEmpty()) {
                    mUserDownloadManager.deleteDisplayMessage(download, DownloadDisplayMessage.MessageLocation.ALERT);
                }

                // Success is reported only when a refresh actually happened.
                this.addSuccessReport(download, "license refreshed");
            }
        } catch (LicenseQueryException licenseException) {
            // Only LicenseQueryException becomes a failure report, with its error code used as
            // both the note and the metric parameter. Any other exception propagates to the
            // caller.
            DLog.warnf("License refresh failed for %s with error %s", download, licenseException.getErrorCode());
            // Report failure; catch errors here, rather than letting them be propagated.
            this.addFailureReport(download, licenseException.getErrorCode().toString(), licenseException.getErrorCode());
        }
    }

}
