/*
 * Releases DRM rights and disables each downloaded or errored download that has no error code yet,
 * tagging it with the media error code given at construction. The applicable states come from the
 * inherited default set. Each attempt is reported either as a success on the modified record or as
 * a failure on the original. The action runs only when its stored next sync time has passed, a
 * data connection exists and licenses can be refreshed.
 */
package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * This class disables the download.
 */
public class DisableDownloadSyncAction extends DownloadSyncAction {
    static final String SYNC_TIME_KEY = DownloadSyncType.DISABLE.getSyncActionTtlKey();

    private final UserDownloadManager mUserDownloadManager;
    /**
     * The error code applied to every download this instance disables, and quoted in its success
     * report.
     */
    private final MediaErrorCode mMediaErrorCode;
    private final NetworkConnectionManager mNetworkConnectionManager;

    /**
     * Creates a disable download sync action.
     *
     * @param mediaErrorCode The error code corresponding to the reason for the disable.
     * @param downloadSyncReporter A reporting class to stream metrics to
     * @param sharedPreferences SharedPreferences to store sync metadata
     * @param syncTTL The sync TTL in milliseconds before this task can be reattempted again.
     */
    DisableDownloadSyncAction(@Nonnull final MediaErrorCode mediaErrorCode,
                              @Nonnull final DownloadSyncReporter downloadSyncReporter,
                              @Nonnull final SharedPreferences sharedPreferences,
                              @Nonnegative final long syncTTL) {
        // Pulls the download and network managers from their singletons; the test constructor
        // takes them directly.
        this(UserDownloadManager.getInstance(),
                NetworkConnectionManager.getInstance(),
                mediaErrorCode,
                downloadSyncReporter,
                sharedPreferences,
                syncTTL);
    }

    @VisibleForTesting
    DisableDownloadSyncAction(@Nonnull final UserDownloadManager userDownloadManager,
                              @NonNull final NetworkConnectionManager networkConnectionManager,
                              @Nonnull final MediaErrorCode mediaErrorCode,
                              @Nonnull final DownloadSyncReporter downloadSyncReporter,
                              @Nonnull final SharedPreferences sharedPreferences,
                              @Nonnegative final long syncTTL) {
        super(SYNC_TIME_KEY, downloadSyncReporter, sharedPreferences, syncTTL);
        mMediaErrorCode = Preconditions.checkNotNull(mediaErrorCode, "mediaErrorCode");
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    @Override
    void performSyncAction(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");
        // A download that already carries an error code is skipped with no report, so its existing
        // error code is left as it is.
        if (!userDownload.getErrorCode().isPresent()) {
            final Optional<UserDownload> modifiedDownload = mUserDownloadManager.releaseRightsAndDisableDownload(userDownload, mMediaErrorCode);
            if (modifiedDownload.isPresent()) {
                // Reports against the returned record so the report reflects the download after it
                // was disabled.
                addSuccessReport(modifiedDownload.get(), String.format("Charon sync disable successfully because of %s", mMediaErrorCode));
            } else {
                addFailureReport(userDownload, "Charon sync disable failed");
            }
        }
    }

    @Override
    public boolean shouldAttemptSync() {
        // The stored-time check runs first and short-circuits, so the network and license checks
        // run only once the TTL has elapsed.
        return super.shouldAttemptSync() && mNetworkConnectionManager.hasDataConnection() && mUserDownloadManager.canRefreshLicenses();
    }
}
