package com.amazon.avod.readynow;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.google.common.base.Optional;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Talks to the device's ReadyNow service, which downloads titles ahead for the customer and
 * manages the storage they take.
 */
public interface ReadyNowCommunicator {
    void initialize(@Nonnull UserDownloadEventReporter userDownloadEventReporter);

    boolean isReadyNowEnabled();

    void setReadyNowEnabled(boolean isReadyNowEnabled);

    /**
     * @return whether ReadyNow serves accounts other than the device's primary one (child accounts
     *         or adult ones, as asked)
     */
    boolean isSecondaryAccountSupported(boolean isChild);

    /**
     * Tells ReadyNow of the state of one of its downloads.
     */
    void reportStatus(@Nonnull UserDownload download, @Nonnull ReportState state);

    /**
     * Tells ReadyNow how many downloads of each type the user has besides ReadyNow's own.
     */
    void reportDownloadCounts(@Nonnull Map<UserDownloadType, Integer> downloadCounts, @Nonnull User user);

    void reportEnqueueFailed(@Nonnull String errorCode);

    /**
     * Tells ReadyNow that one of its downloads was deleted.
     */
    void delete(@Nonnull UserDownload download, @Nonnull DeletionCause reason);

    /**
     * Tells ReadyNow that one of its downloads was stored.
     */
    void save(@Nonnull UserDownload download);

    /**
     * Asks ReadyNow to free storage by cleaning up its cache.
     *
     * @return whether ReadyNow took the request
     */
    boolean requestStorage(long spaceNeeded, @Nonnull StorageHelper.StorageLocation location,
            @Nonnull Optional<StorageCleanupCallback> callback);

    /**
     * Asks ReadyNow to delete some of its downloads so that their licenses are given back.
     */
    void releaseReadyNowDownloadLicenses(int count, @Nonnull ReleaseLicenseCallback callback);

    void registerDeleteBroadcastReceiver();

    void unregisterDeleteBroadcastReceiver();

    /**
     * @return when ReadyNow's cache last changed, in milliseconds since the epoch
     */
    long getLastCacheUpdateTime();

    /**
     * Removes the downloads that ReadyNow deleted from the app's records.
     */
    void checkForDownloadsRemovedByReadyNow();
}
