package com.amazon.avod.userdownload.internal;

import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A cache to store mapping from {@link UserDownload} to its availability.
 * <p/>
 * This cache returns a <b>best effort</b> answer to downloads on SDcard.
 */
@ThreadSafe
public class UserDownloadAvailabilityCache {
    /**
     * Downloads in these states, or at 0 percent, are skipped. Any entry they already have is
     * neither added nor removed.
     */
    private static ImmutableSet<UserDownloadState> INVALID_STATUS_LIST =
            ImmutableSet.of(UserDownloadState.QUEUEING, UserDownloadState.DELETED);

    /**
     * All reads and writes synchronize on this set itself.
     */
    private final Set<String> mAvailableDownloadKeys = Sets.newHashSet();
    private final InitializationLatch mInitializationLatch = new InitializationLatch(this);

    UserDownloadAvailabilityCache() { // Package private
    }

    private void updateDownloadInCache(final UserDownload download,
                                       final ImmutableSet<String> availableDownloadKeys) {
        final String downloadKey = download.getOpaqueDownloadKey();

        // Example: an SD_CARD download at 40 percent whose key is missing from
        // availableDownloadKeys is removed, even if it was marked available earlier. An
        // INTERNAL_STORAGE download at 40 percent is added regardless of that set.
        if ((download.getPercentage() != 0) && !INVALID_STATUS_LIST.contains(download.getState())) {
            /*
             * To err on the side of being conservative with that set of downloads we consider
             * available, we must remove any content stored on the SDcard if it wasn't present
             * earlier.
             *
             * However, for downloads stored on internal storage, we trust the potentially
             * outdated information from the catalog without any potential additional
             * verification.
             */
            if (download.getUserDownloadLocation() == UserDownloadLocation.INTERNAL_STORAGE
                    || availableDownloadKeys.contains(downloadKey)) {
                mAvailableDownloadKeys.add(downloadKey);
            } else {
                mAvailableDownloadKeys.remove(downloadKey);
            }
        }
    }

    private void updateDownloadsInternal(@Nonnull final ImmutableSet<UserDownload> downloads,
                                         @Nonnull final ImmutableSet<String> availableDownloadKeys) {
        // The whole batch runs under one lock, so isDownloadAvailable never sees half an update.
        synchronized (mAvailableDownloadKeys) {
            for (final UserDownload download : downloads) {
                updateDownloadInCache(download, availableDownloadKeys);
            }
        }
    }

    public void initialize(@Nonnull final ImmutableSet<UserDownload> downloads,
                           @Nonnull final ImmutableSet<String> availableDownloadKeys) {
        Preconditions.checkNotNull(downloads, "downloads");
        Preconditions.checkNotNull(availableDownloadKeys, "availableDownloadKeys");
        // The latch waits up to 60 seconds. Every other method here calls checkInitialized first;
        // this is the only method that starts and completes the latch.
        mInitializationLatch.start(60, TimeUnit.SECONDS);
        updateDownloadsInternal(downloads, availableDownloadKeys);
        mInitializationLatch.complete();
    }

    public boolean isDownloadAvailable(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "userDownload");
        synchronized(mAvailableDownloadKeys) {
            return mAvailableDownloadKeys.contains(userDownload.getOpaqueDownloadKey());
        }
    }

    void markAsAvailable(@Nonnull final UserDownload userDownload) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(userDownload, "userDownload");
        synchronized (mAvailableDownloadKeys) {
            mAvailableDownloadKeys.add(userDownload.getOpaqueDownloadKey());
        }
    }

    void markAsUnavailable(@Nonnull final UserDownload download) {
        mInitializationLatch.checkInitialized();
        Preconditions.checkNotNull(download, "download");
        synchronized(mAvailableDownloadKeys) {
            mAvailableDownloadKeys.remove(download.getOpaqueDownloadKey());
        }
    }

    /**
     * Update the cache with the currently known set of downloads on the service.
     */
    void updateAllDownloads(@Nonnull final ImmutableSet<UserDownload> downloads,
                            @Nonnull final ImmutableSet<String> availableDownloadKeys) {
        // Only the listed downloads are updated. Keys of downloads missing from the set are never
        // dropped here.
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(downloads, "downloads");
        Preconditions.checkNotNull(availableDownloadKeys, "availableDownloadKeys");

        updateDownloadsInternal(downloads, availableDownloadKeys);
    }
}
