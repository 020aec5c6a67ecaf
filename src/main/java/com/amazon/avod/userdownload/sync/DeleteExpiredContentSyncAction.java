package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.identity.User;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.sync.SyncServiceConfig;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Deletes the local copy of free ready-now downloads of the current user whose DRM rights have expired.
 */
public class DeleteExpiredContentSyncAction extends DownloadSyncAction {
    static final String SYNC_TIME_KEY = DownloadSyncType.DELETE_EXPIRED_CONTENT.getSyncActionTtlKey();

    private final UserDownloadManager mUserDownloadManager;
    private final Optional<User> mCurrentUser;

    /**
     * Create a sync action using the default frequency to delete expired content.
     *
     * @param userDownloadManager Manager to delegate most calls to.
     * @param sharedPreferences SharedPreferences to store sync metadata
     * @param downloadSyncReporter A reporting class to stream metrics to
     * @param currentUser The current user
     */
    DeleteExpiredContentSyncAction(@Nonnull final UserDownloadManager userDownloadManager,
                                   @Nonnull final SharedPreferences sharedPreferences,
                                   @Nonnull final DownloadSyncReporter downloadSyncReporter,
                                   @Nonnull final Optional<User> currentUser) {
        this(userDownloadManager,
                sharedPreferences,
                downloadSyncReporter,
                currentUser,
                SyncServiceConfig.getInstance().getDownloadDeleteExpiredContentSyncFrequency());
    }

    /**
     * Create a sync action with explicit frequency to delete expired content.
     *
     * @param userDownloadManager Manager to delegate most calls to.
     * @param sharedPreferences SharedPreferences to store sync metadata
     * @param downloadSyncReporter A reporting class to stream metrics to
     * @param currentUser The current user
     * @param deleteExpiredSyncFrequency Frequency to delete expired content, in milliseconds.
     */
    DeleteExpiredContentSyncAction(@Nonnull final UserDownloadManager userDownloadManager,
                                   @Nonnull final SharedPreferences sharedPreferences,
                                   @Nonnull final DownloadSyncReporter downloadSyncReporter,
                                   @Nonnull final Optional<User> currentUser,
                                   @Nonnegative final long deleteExpiredSyncFrequency) {
        super(SYNC_TIME_KEY, downloadSyncReporter, sharedPreferences, deleteExpiredSyncFrequency);
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        // The user may be absent; in that case performSyncAction deletes nothing.
        mCurrentUser = Preconditions.checkNotNull(currentUser, "user");
    }

    @Override
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        // Checks every state, active or terminal, not just finished downloads.
        return COMPLETE_APPLICABLE_DOWNLOAD_STATES;
    }

    @Override
    void performSyncAction(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");
        // Only downloads owned by the current account are touched; this also protects another
        // user's downloads if the account changes mid-cycle.
        if (mCurrentUser.isPresent() && userDownload.getOwnerId().equals(mCurrentUser.get().getAccountId())) {
            // Avoid deleting download if sync cycle is in progress but user switches
            if (mUserDownloadManager.isFreeReadyNowDownload(userDownload)) {
                final DrmStoredRights drmStoredRights = userDownload.getDrmStoredRights().orNull();
                // Rights that are absent or marked missing cannot be judged as expired, so the
                // download is kept.
                if ((drmStoredRights == null) || drmStoredRights.isMissing()) {
                    DLog.devf("Skipping %s: drmStoredRights absent or missing", userDownload);
                } else if (!drmStoredRights.isExpirable()) {
                    DLog.devf("Skipping %s: drmStoredRights not expirable", userDownload);
                } else if (drmStoredRights.isExpired()) {
                    // An absent result means the delete did not take effect, and it is reported as
                    // a failure with a specific error type.
                    final Optional<UserDownload> deletedDownload = mUserDownloadManager.delete(userDownload, DeletionCause.AUTOMATIC_SYNC_LICENSE_EXPIRY_READY_NOW_FVOD);
                    if (deletedDownload.isPresent()) {
                        addSuccessReport(userDownload, "license expired - deleted");
                    } else {
                        addFailureReport(userDownload, "license expired - unknown", CharonSyncErrorType.SYNC_FAIL_TO_DELETE_EXPIRED);
                    }
                } else {
                    DLog.devf("Skipping %s: not expired yet", userDownload);
                    // Seconds are converted to milliseconds (an expiry of 5,000 s becomes
                    // 5,000,000 ms). setSyncByTime only ever moves the next run earlier, so this
                    // action runs again at expiry if that comes before its normal TTL.
                    setSyncByTime(TimeUnit.SECONDS.toMillis(drmStoredRights.getExpiryTimeInSeconds()));
                }
            } else {
                // Only free ready-now downloads are removed automatically; all other downloads are
                // never deleted by this action.
                DLog.devf("Skipping %s: we shouldn't auto-delete user downloads", userDownload);
            }
        }
    }
}
