/*
 * Retries downloads during a download sync run with the no-server-entitlements retry cause,
 * reporting a success or a failure per download. The sync key, preferences and interval go to the
 * base class, and shouldAttemptSync asks that base check first, then network and license-refresh
 * availability.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.userdownload.DownloadDisplayMessage;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * {@link DownloadSyncAction} to be used to retry a disabled Download
 */
public class RetryDisabledDownloadSyncAction extends DownloadSyncAction {

    static final String SYNC_TIME_KEY = DownloadSyncType.RETRY.getSyncActionTtlKey();

    private UserDownloadManager mUserDownloadManager;
    private NetworkConnectionManager mNetworkConnectionManager;

    RetryDisabledDownloadSyncAction(@Nonnull final SharedPreferences deviceSyncPreferences, @Nonnull final DownloadSyncReporter downloadSyncReporter,
            @Nonnegative final long checkDisabledDownloadsInterval) {
        // Production path that takes the download manager and network manager singletons; the
        // other constructor lets tests pass their own.
        this(UserDownloadManager.getInstance(), deviceSyncPreferences, downloadSyncReporter, NetworkConnectionManager.getInstance(), checkDisabledDownloadsInterval);
    }

    @VisibleForTesting
    RetryDisabledDownloadSyncAction(@Nonnull final UserDownloadManager userDownloadManager, @Nonnull final SharedPreferences deviceSyncPreferences,
            @Nonnull final DownloadSyncReporter downloadSyncReporter, @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnegative final long checkDisabledDownloadsInterval) {
        super(SYNC_TIME_KEY, downloadSyncReporter, deviceSyncPreferences, checkDisabledDownloadsInterval);
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    @Override
    void performSyncAction(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");
        // retry returns an Optional; a present value is the download that gets the success report,
        // which may be a different object from the one passed in.
        final Optional<UserDownload> result = mUserDownloadManager.retry(userDownload, RetryCause.CHARON_SYNC_RETRY_NO_SERVER_ENTITLEMENTS);

        if (result.isPresent()) {
            // Remove any alert message left on the disabled download
            if (!userDownload.getDownloadDisplayMessages().isEmpty()) {
                // Clears only the ALERT message, and only when the download has any display
                // messages at all.
                mUserDownloadManager.deleteDisplayMessage(userDownload, DownloadDisplayMessage.MessageLocation.ALERT);
            }
            addSuccessReport(result.get(), "retry download successfully");
        } else {
            // An absent result is reported with a text reason only, with no error code.
            addFailureReport(userDownload, "retry download failed");
        }
    }

    @Override
    public boolean shouldAttemptSync() {
        // The base interval check runs first, so the network and license checks are skipped when
        // it returns false; unlike the license repair action there is no first-run bypass.
        return super.shouldAttemptSync() && mNetworkConnectionManager.hasDataConnection() && mUserDownloadManager.canRefreshLicenses();
    }
}
