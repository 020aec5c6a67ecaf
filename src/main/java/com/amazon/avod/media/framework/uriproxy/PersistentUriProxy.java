package com.amazon.avod.media.framework.uriproxy;

import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

/**
 * An object that allows remote and persistent files to be requested for local use.
 *
 * This object is the same in functionality as the {@link UriProxy}, but its files persist
 * across runs of the application. Since it is persisted, there are limits to how much data can be stored.
 *
 * This object relies on the assumption that items can be added and removed while
 * not interrupted between the two operations.
 */
public class PersistentUriProxy extends UriProxy {
    /**
     * A comparator that allows file collections to be sorted by their last modified time
     */
    private static final Comparator<File> COMPARE_BY_LAST_MODIFIED_TIME = new Comparator<File>() {
        // Ascending order puts the oldest file first. SyncTask relies on this so that rebuilt
        // entries keep the least recently used at the head, where trimTo starts. Longs.compare
        // avoids the overflow that subtracting two timestamps could cause.
        @Override
        public int compare(final File file, final File otherFile) {
            return Longs.compare(file.lastModified(), otherFile.lastModified());
        }
    };

    /**
     * The maximum number of bytes allowed to be stored before cleanup is called.
     * This value is only reference to determine if cleanup needs to be run; the amount of storage actually used
     * might exceed this value until cleanup is completed.
     */
    private final long mMaxSizeBytes;

    /**
     * Instantiates a persistent URI proxy to host ad media files from a remote URI for later use.
     *
     * @param downloadService used to download files to disk.
     * @param fileSystem for which local files will be stored
     * @param executorService to run all non-download service related tasks
     * @param cacheDirectoryName name of the directory inside the current app directory (files) that should be used to
     * store downloaded ad media files.
     * @param downloadTimeoutInNanos amount of time to wait for an item to download before timing out
     * @param maxSizeBytes maximum amount of storage allowed for use by the proxy
     */
    public PersistentUriProxy(final DownloadService downloadService, final FileSystem fileSystem,
            final ExecutorService executorService, final String cacheDirectoryName,
            final long downloadTimeoutInNanos, final long maxSizeBytes) {
        this(downloadService, fileSystem, executorService, cacheDirectoryName, new DiskStorage(),
                downloadTimeoutInNanos, maxSizeBytes);
    }

    /**
     * Instantiates a persistent URI proxy to host ad media files from a remote URI for later use, using a specified priority.
     *
     * @param downloadService used to download files to disk.
     * @param fileSystem for which local files will be stored
     * @param executorService to run all non-download service related tasks
     * @param cacheDirectoryName name of the directory inside the current app directory (files) that should be used to
     * store downloaded ad media files.
     * @param downloadTimeoutInNanos amount of time to wait for an item to download before timing out
     * @param maxSizeBytes maximum amount of storage allowed for use by the proxy
     * @param priorityTier the download priority tier which will be used when making download service calls
     */
    public PersistentUriProxy(final DownloadService downloadService, final FileSystem fileSystem,
            final ExecutorService executorService, final String cacheDirectoryName,
            final long downloadTimeoutInNanos, final long maxSizeBytes, final PriorityTier priorityTier) {
        this(downloadService, fileSystem, executorService, cacheDirectoryName, new DiskStorage(),
                downloadTimeoutInNanos, maxSizeBytes, priorityTier);
    }

    /**
     * Instantiates a persistent URI proxy to host ad media files from a remote URI for later use.
     *
     * @param storage mocked version of the disk storage class
     */
    @VisibleForTesting
    PersistentUriProxy(final DownloadService downloadService, final FileSystem fileSystem,
            final ExecutorService executorService, final String cacheDirectoryName,
            final DiskStorage storage, final long downloadTimeoutInNanos, final long maxSizeBytes) {
        // Persistent downloads use the AUXILIARY tier
        super(downloadService, fileSystem, executorService, cacheDirectoryName, storage, downloadTimeoutInNanos, PriorityTier.AUXILIARY);
        // A zero or negative limit throws IllegalArgumentException.
        Preconditions.checkArgument(maxSizeBytes > 0);
        mMaxSizeBytes = maxSizeBytes;
    }

    /**
     * Instantiates a persistent URI proxy to host ad media files from a remote URI for later use, using a specified priority.
     *
     * @param storage mocked version of the disk storage class
     * @param priorityTier the download priority tier which will be used when making download service calls
     */
    @VisibleForTesting
    PersistentUriProxy(final DownloadService downloadService, final FileSystem fileSystem,
            final ExecutorService executorService, final String cacheDirectoryName,
            final DiskStorage storage, final long downloadTimeoutInNanos, final long maxSizeBytes,
            final PriorityTier priorityTier) {
        super(downloadService, fileSystem, executorService, cacheDirectoryName, storage, downloadTimeoutInNanos, priorityTier);
        // Same limit rule as the other constructor; only this one honours the given priority tier.
        Preconditions.checkArgument(maxSizeBytes > 0);
        mMaxSizeBytes = maxSizeBytes;
    }

    /**
     * Removes unused ad media files to free up space.
     *
     * This method should be called periodically to ensure that data is being reclaimed from disk.
     * This cleanup happens asynchronously.
     */
    @Override
    public void cleanup() {
        // Trim all older files asynchronously (non-blocking)
        if (mDownloadedItems.getTotalSizeInBytes() > mMaxSizeBytes) {
            // Only reached when the tracked total is strictly over the limit. Unlike the base
            // class, nothing is cleared, and the trim itself runs later on the executor.
            mExecutorService.execute(new TrimTask());
        }
    }

    /**
     * Looks up a remote URI to see if they were added to the proxy and downloaded.
     *
     * @param uri of a remote media file
     * @return URI of a local file that was cached
     */
    @Override
    @Nullable
    public URI lookup(final EnhancedURI uri) {
        // Null returns null here, whereas the base lookup rejects null with an exception.
        if (uri == null) {
            return null;
        }
        // Unlike the base lookup, this does not take mSetsLock. A hit moves the entry to the most
        // recently used end of the map and schedules a touch, so the file's modified time, which
        // SyncTask sorts by, agrees with that order.
        URI localUri = translateToLocalUri(uri);
        // Contains should always be quick as it does not block asynchronous calls on disk
        // The full update and set should only take a few milliseconds at most
        if (mDownloadedItems.containsThenUpdates(localUri)) {
            // Use of the file 'touches' it so we will update last modified time
            mExecutorService.execute(new SetLastModifiedTimeTask(localUri.getPath()));
            return localUri;
        } else {
            return null;
        }
    }

    /**
     * Synchronizes the internal representation of the cache on disk
     *
     * This operation should be done periodically in case storage is removed from disk externally
     */
    public void sync() {
        // Runs on the executor. Lookups consult only the in-memory map, so files added or removed
        // on disk outside this proxy are invisible until a sync completes.
        mExecutorService.execute(new SyncTask());
    }

    /**
     * A task that trims all files no longer needed (least recently used first) until they are under the max storage limit
     */
    class TrimTask implements Runnable {
        @Override
        public void run() {
            // Recheck if a trim operation is really necessary
            if (mDownloadedItems.getTotalSizeInBytes() < mMaxSizeBytes) {
                // The total may have dropped since cleanup queued this task, and several trims can
                // be queued at once. A total exactly at the limit also returns here.
                return;
            }
            // For all other operations on the sets, a blocking write call is acceptable as this async op is batch
            synchronized (mSetsLock) {
                // Remove LRU items (at the head of the list first)
                List<URI> removedFiles = mDownloadedItems.trimTo(mMaxSizeBytes);
                // removedFiles lists the least recently used first, and deletion walks it from the
                // end. The entries are already gone from the map, so a failed delete leaves an
                // untracked file that the next sync will find and re-add through a full rebuild.
                for (int i = removedFiles.size() - 1; i >= 0; --i) {
                    try {
                        DLog.logf("Persistent ad cache trimmed: %s", removedFiles.get(i));
                        mStorage.delete(removedFiles.get(i).getPath());
                    } catch (IOException e) {
                        DLog.warnf("Failed to delete cached file: %s", removedFiles.get(i));
                    }
                }
            }
        }
    }

    /**
     * A task that sets the last modified time of a file
     */
    class SetLastModifiedTimeTask implements Runnable {
        private final String mFilePath;

        public SetLastModifiedTimeTask(final String filePath) {
            mFilePath = filePath;
        }

        @Override
        public void run() {
            // Runs on the executor, so the disk modified time can briefly lag behind the map's
            // order.
            mStorage.touch(mFilePath);
        }
    }

    /**
     * A task that synchronizes the internal representation of the cache on disk
     */
    class SyncTask implements Runnable {
        @Override
        public void run() {
            if (mStorage.contains(mCacheDirectory)) {
                List<File> existingFiles = mStorage.getChildrenOf(mCacheDirectory);
                List<URI> currentFiles = Lists.newArrayList();
                // fullRebuild is set if any file on disk is untracked. Otherwise every disk file
                // is tracked, so a map larger than the file list can only hold stale entries, and
                // only those are trimmed.
                boolean fullRebuild = false;
                // To minimize the performance impact of dumping the set version, we first
                // check for full rebuild requests, in which all sets are rebuilt from disk
                synchronized (mSetsLock) {
                    // Collect the files currently on disk; any file not yet tracked requires a full rebuild
                    for (final File download : existingFiles) {
                        // Keys are built with File.toURI, the same form translateToLocalUri
                        // returns, so disk files and tracked entries compare equal.
                        URI uri = download.toURI();
                        currentFiles.add(uri);
                        if (!mDownloadedItems.contains(uri)) {
                            fullRebuild = true;
                        }
                    }
                    // Rebuild by first getting the list of files currently in storage
                    // So long as the file has completely downloaded (and did not crash), it will be in the existingFiles
                    // set as a valid entry
                    if (fullRebuild) {
                        // Sorting oldest first means that after re-adding, the least recently used
                        // files sit at the head, where trimTo removes first.
                        Collections.sort(existingFiles, COMPARE_BY_LAST_MODIFIED_TIME);
                        // For systems with a lot of files, this batch might be large. If it we used it again
                        // for inserts it would block our main lookup and creation operations
                        mDownloadedItems.clear();
                        for (final File download : existingFiles) {
                            // Sizes here come from File.length, not from the download statistics
                            // used in onSuccess.
                            mDownloadedItems.add(download.toURI(), download.length());
                        }
                    } else if (mDownloadedItems.size() > currentFiles.size()) {
                        // There were items in the download set that are no longer in storage
                        // De-synchronization can occur if items monitored in-session are deleted
                        // without using the provided remove method
                        mDownloadedItems.trimIfNotIn(currentFiles);
                    }
                }
            } else {
                // A missing cache directory means no tracked file can exist, so the map is
                // emptied.
                synchronized (mSetsLock) {
                    mDownloadedItems.clear();
                }
            }
        }
    }
}
