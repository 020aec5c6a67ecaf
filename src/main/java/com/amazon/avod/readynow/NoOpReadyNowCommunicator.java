package com.amazon.avod.readynow;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The {@link ReadyNowCommunicator} of a device without ReadyNow: ReadyNow is never enabled, it
 * has no downloads and no cache, and nothing is sent anywhere.
 */
public class NoOpReadyNowCommunicator implements ReadyNowCommunicator {
    @Override
    public void initialize(@Nonnull final UserDownloadEventReporter userDownloadEventReporter) {
        Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
    }

    @Override
    public boolean isReadyNowEnabled() {
        return false;
    }

    @Override
    public void setReadyNowEnabled(final boolean isReadyNowEnabled) {
        if (isReadyNowEnabled) {
            DLog.warnf("ReadyNow can't be enabled: the device has no ReadyNow");
        }
    }

    @Override
    public boolean isSecondaryAccountSupported(final boolean isChild) {
        return false;
    }

    @Override
    public void reportStatus(@Nonnull final UserDownload download, @Nonnull final ReportState state) {
        DLog.devf("No ReadyNow to tell %s of %s", state, download);
    }

    @Override
    public void reportDownloadCounts(@Nonnull final Map<UserDownloadType, Integer> downloadCounts, @Nonnull final User user) {
        // There is no ReadyNow to size its downloads by these counts.
    }

    @Override
    public void reportEnqueueFailed(@Nonnull final String errorCode) {
        DLog.devf("No ReadyNow to tell of enqueue failure %s", errorCode);
    }

    @Override
    public void delete(@Nonnull final UserDownload download, @Nonnull final DeletionCause reason) {
        // ReadyNow has no downloads, so there is nothing of it to delete.
    }

    @Override
    public void save(@Nonnull final UserDownload download) {
        // ReadyNow has no downloads, so there is nothing of it to store.
    }

    /**
     * @return false: there is no ReadyNow cache to free
     */
    @Override
    public boolean requestStorage(final long spaceNeeded, @Nonnull final StorageHelper.StorageLocation location,
            @Nonnull final Optional<StorageCleanupCallback> callback) {
        return false;
    }

    /**
     * There are no ReadyNow downloads, so the operation ends at once having deleted none.
     */
    @Override
    public void releaseReadyNowDownloadLicenses(final int count, @Nonnull final ReleaseLicenseCallback callback) {
        Preconditions.checkNotNull(callback, "callback").onDeleteOperationComplete();
    }

    @Override
    public void registerDeleteBroadcastReceiver() {
        // ReadyNow deletes nothing, so there is no broadcast to receive.
    }

    @Override
    public void unregisterDeleteBroadcastReceiver() {
        // Nothing was registered.
    }

    /**
     * @return 0: the cache never changed, as there is none
     */
    @Override
    public long getLastCacheUpdateTime() {
        return 0;
    }

    @Override
    public void checkForDownloadsRemovedByReadyNow() {
        // ReadyNow removes no downloads.
    }
}
