/*
 * Auto-retries downloads that failed for lack of disk space, when DownloadDiskFullAutoRetryConfig
 * enables it. On each sync, the free space at the preferred download path is divided by a
 * configured threshold to get a number of blocks, and at most that many disk-full downloads are
 * retried, each as a copy marked as an auto-retry. Its dependencies are fetched once from
 * singletons at construction, and it is registered for the global, all, periodic and startup
 * triggers.
 */
package com.amazon.avod.userdownload.sync;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.sync.SyncComponent;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.DownloadDiskFullAutoRetryConfig;
import com.amazon.avod.userdownload.DownloadLocationConfig;
import com.amazon.avod.userdownload.Downloads;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.RetryCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Sync Component for handling DOWNLOAD disk full errors.
 */
public class StorageSpaceSyncComponent extends SyncComponent {

    private static final ImmutableList<SyncTrigger> TRIGGERS = ImmutableList.of(SyncTrigger.GLOBAL_SYNC, SyncTrigger.ALL,
            SyncTrigger.PERIODIC_SYNC, SyncTrigger.STARTUP);
    private final StorageHelper mStorageHelper = StorageHelper.getInstance();
    private final DownloadLocationConfig mLocationConfig;
    private final UserDownloadManager mUserDownloadManager;
    private final DownloadDiskFullAutoRetryConfig mAutoRetryConfig;

    public StorageSpaceSyncComponent() {
        super("StorageSpaceSyncComponent", SyncPolicy.ALWAYS, SyncPriority.NORMAL, TRIGGERS);
        // The location config and the download manager both come from the same Downloads instance,
        // fetched once here.
        Downloads downloadsInstance = Downloads.getInstance();
        mLocationConfig = downloadsInstance.getLocationConfig();
        mUserDownloadManager = downloadsInstance.getDownloadManager();
        mAutoRetryConfig = DownloadDiskFullAutoRetryConfig.getInstance();
    }

    @Override
    public void performSync(@Nonnull final SyncTrigger syncTrigger) {
        Preconditions.checkNotNull(syncTrigger, "trigger");

        if (mAutoRetryConfig.isEnabled()) {
            DLog.logf("StorageSpaceSyncComponent: trying to auto-retry DISK_FULL downloads");

            final long retryThresholdInBytes = mAutoRetryConfig.getDiskFullRetryThresholdBytes();
            final java.io.File downloadDir = mLocationConfig.getPreferredDownloadPath();
            final long availableStorageInBytes = mStorageHelper.getAvailableStorageInBytes(downloadDir);
            // Integer division rounds down: 2500 MB free with a 1000 MB threshold gives 2 blocks,
            // so at most two downloads are retried, while 999 MB free gives 0.
            final int numberOfAvailableBlocks = (int) (availableStorageInBytes / retryThresholdInBytes);
            // Zero blocks means less free space than one threshold, so nothing is retried and both
            // numbers are logged.
            if (0 == numberOfAvailableBlocks) {
                DLog.logf("StorageSpaceSyncComponent: " +
                        "Not enough disk space to run: Avail: %s, Threshold: %s", Long.toString(availableStorageInBytes), Long.toString(retryThresholdInBytes));
            } else {
                // find all the downloads that failed with a disk full error
                final ImmutableSet<UserDownload> diskFullDownloads = mUserDownloadManager.getDownloads(UserDownloadFilter.newMediaErrorCodeFilter(StandardErrorCode.DISK_FULL,
                        DownloadErrorCode.DISK_FULL, DownloadErrorCode.INTERNAL_DISK_FULL, DownloadErrorCode.EXTERNAL_DISK_FULL));
                // Retry at most one download per available block of storage.
                if (!diskFullDownloads.isEmpty()) {
                    // Counts the retries started; the loop breaks once it reaches
                    // numberOfAvailableBlocks, and which downloads come first follows the set's
                    // iteration order.
                    int i = 0;
                    for (UserDownload download : diskFullDownloads) {
                        if (i < numberOfAvailableBlocks) {
                            // A copy with the auto-retry flag set is built and retried in place of
                            // the download held in the set.
                            download = UserDownload.newBuilder(download)
                                    .setIsAutoRetryDownload(true)
                                    .build();
                            // The result of retry is not checked, so each call counts against the
                            // block limit whether or not it succeeds.
                            mUserDownloadManager.retry(download, RetryCause.USER_RETRY_FREED_SPACE);
                        } else {
                            break;
                        }
                        i++;
                    }
                }
            }
        }
    }
}
