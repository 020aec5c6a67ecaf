package com.amazon.avod.userdownload.sync;

import android.content.SharedPreferences;

import com.amazon.avod.metrics.DownloadSyncType;
import com.amazon.avod.service.charon.SyncEntryAction;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.UserDownloadState;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * This sync action updates the display messages of {@link UserDownload}s.
 */
public class DownloadDisplayMessageSyncAction extends DownloadSyncAction {
    static final String SYNC_TIME_KEY = DownloadSyncType.DISPLAY_MESSAGE.getSyncActionTtlKey();

    private final UserDownloadManager mUserDownloadManager;
    private final SyncEntryAction mSyncEntryAction;

    /**
     * Creates a DownloadDisplayMessageSyncAction
     *
     * @param userDownloadManager The download service
     * @param syncEntryAction Contains the downloadDisplayMessages received from server.
     * @param downloadSyncReporter A reporting class to stream metrics to
     * @param sharedPreferences SharedPreferences to store sync metadata
     * @param syncTTL The sync TTL in milliseconds before this task can be reattempted again.
     */
    DownloadDisplayMessageSyncAction(@Nonnull final UserDownloadManager userDownloadManager,
                                     @Nonnull final SyncEntryAction syncEntryAction,
                                     @Nonnull final DownloadSyncReporter downloadSyncReporter,
                                     @Nonnull final SharedPreferences sharedPreferences,
                                     @Nonnegative final long syncTTL) {
        super(SYNC_TIME_KEY, downloadSyncReporter, sharedPreferences, syncTTL);
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mSyncEntryAction = Preconditions.checkNotNull(syncEntryAction, "syncEntryAction");
    }

    @Override
    public ImmutableSet<UserDownloadState> getApplicableDownloadStates() {
        // Applies to every active and terminal state.
        return COMPLETE_APPLICABLE_DOWNLOAD_STATES;
    }

    @Override
    public void performSyncAction(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "download");
        // An empty message list from the server leaves the download unchanged and produces no
        // report, so existing messages are not cleared by it.
        if (!mSyncEntryAction.getDownloadDisplayMessages().isEmpty()) {
            final Optional<UserDownload> modifiedDownload = mUserDownloadManager
                    .updateDownloadDisplayMessages(userDownload, mSyncEntryAction.getDownloadDisplayMessages());
            if (modifiedDownload.isPresent()) {
                // The report is tagged with the updated download returned by the manager, not the
                // input download.
                addSuccessReport(modifiedDownload.get(), "DownloadDisplayMessage updated");
            } else {
                addFailureReport(userDownload, "Updating DownloadDisplayMessage failed");
            }
        }
    }
}
