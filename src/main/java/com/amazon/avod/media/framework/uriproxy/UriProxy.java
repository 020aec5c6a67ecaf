package com.amazon.avod.media.framework.uriproxy;

import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadListenerSet;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An object that allows remote files to be requested for local use.
 * This object is thread-safe for access to its methods, but users should
 * be careful to handle callbacks accordingly.
 *
 * This object relies on the assumption that items can be added and removed (cancelled or deleted) while
 * not interrupted between the two operations. It is important that the
 * {@link #load(EnhancedURI, long, int, boolean, DownloadListener)}
 * and {@link #remove(EnhancedURI)} AND {@link #cancel(EnhancedURI)} methods do not have their requests
 * interleaved. It is our expectation that the cache that multiple objects call into to make use of will
 * be the one and only point of access for clients. Thus, in order to ensure thread safety in these cases,
 * the download service must only be updated while guarded by the synchronization object.
 */
public class UriProxy {
    /**
     * A constant file prefix for storing downloaded files
     */
    protected static final String FILE_PREFIX = "cached";

    /**
     * The cache directory
     */
    protected final String mCacheDirectory;

    /**
     * The download service being used to execute download requests on remote URIs
     */
    protected final DownloadService mDownloadService;

    /**
     * The file system that will be used to assist in storing downloaded files
     */
    private final FileSystem mFileSystem;

    /**
     * A background executor that handles any non-download tasks
     */
    protected final ExecutorService mExecutorService;

    /**
     * A synchronization object that locks the pending and in-storage data
     */
    protected final Object mSetsLock;

    /**
     * A set containing all downloaded URIs
     */
    protected final UriCacheMap mDownloadedItems;

    /**
     * A map containing the currently pending items as well as their request objects
     * so that they can be cancelled if necessary
     */
    protected final HashMap<EnhancedURI, DownloadRequest> mPendingItems;

    /**
     * The disk storage that will back the file system for tracking files
     */
    protected final DiskStorage mStorage;

    /**
     * Amount of time to allow for download service requests to be performed
     */
    protected final long mDownloadTimeoutInNanos;

    /**
     * The priority tier of download service requests
     */
    protected final PriorityTier mPriorityTier;

    /**
     * Create an instance that allows ad media files to be hosted for use
     * using the default disk storage implementation.
     *
     * @param downloadService used to download files to disk.
     * @param fileSystem for which local files will be stored
     * @param executorService to run all non-download service related tasks
     * @param cacheDirectoryName name of the directory inside the current app directory (files) that should be used to
     * store downloaded ad media files.
     * @param downloadTimeoutInNanos amount of time to wait for an item to download before timing out
     */
    public UriProxy(final DownloadService downloadService, final FileSystem fileSystem,
            final ExecutorService executorService, final String cacheDirectoryName,
            final long downloadTimeoutInNanos) {
        this(downloadService, fileSystem, executorService, cacheDirectoryName, new DiskStorage(),
                downloadTimeoutInNanos, PriorityTier.AUXILIARY);
    }

    /**
     * Create an instance that allows ad media files to be hosted for use, using a specified priority.
     *
     * @param downloadService used to download files to disk.
     * @param fileSystem for which local files will be stored
     * @param executorService to run all non-download service related tasks
     * @param cacheDirectoryName name of the directory inside the current app directory (files) that should be used to
     * store downloaded ad media files.
     * @param downloadTimeoutInNanos amount of time to wait for an item to download before timing out
     * @param priorityTier the download priority tier which will be used when making download service calls
     */
    public UriProxy(final DownloadService downloadService, final FileSystem fileSystem,
            final ExecutorService executorService, final String cacheDirectoryName,
            final long downloadTimeoutInNanos, final PriorityTier priorityTier) {
        this(downloadService, fileSystem, executorService, cacheDirectoryName, new DiskStorage(),
                downloadTimeoutInNanos, priorityTier);
    }

    /**
     * Create an instance that allows ad media files to be hosted for use.
     *
     * @param storage mocked version of the disk storage class
     */
    @VisibleForTesting
    UriProxy(final @Nonnull DownloadService downloadService, final @Nonnull FileSystem fileSystem,
            final @Nonnull ExecutorService executorService, final @Nonnull String cacheDirectoryName,
            final @Nonnull DiskStorage storage, final long downloadTimeoutInNanos, final @Nonnull PriorityTier priorityTier) {
        // Checked before use, so a null name fails here instead of becoming the text "null" in the
        // cache path.
        Preconditions.checkNotNull(cacheDirectoryName);

        mDownloadService = Preconditions.checkNotNull(downloadService);
        mFileSystem = Preconditions.checkNotNull(fileSystem);
        mExecutorService = Preconditions.checkNotNull(executorService);
        mStorage = Preconditions.checkNotNull(storage);
        // Not validated; it is passed unchanged to every download request.
        mDownloadTimeoutInNanos = downloadTimeoutInNanos;
        mPriorityTier = Preconditions.checkNotNull(priorityTier);

        // Bookkeeping
        mSetsLock = new Object();
        mDownloadedItems = new UriCacheMap();
        mPendingItems = Maps.newHashMap();

        // The cache directory will be inside our current application files directory
        mCacheDirectory = mFileSystem.getFilesDir().getAbsolutePath() + File.separator + cacheDirectoryName;
    }

    /**
     * Cancels a previously loaded remote URI.
     *
     * If the media file was already loaded or if it never existed in this proxy,
     * this operation has no effect.
     *
     * @param remoteUri to cancel
     */
    public void cancel(final EnhancedURI remoteUri) {
        // We will attempt to cancel the request and allow cleanup (if any) to be handled by the
        // download service (callback or otherwise). Actual callback interlocks are to be done within
        // the cancel handler
        DownloadRequest request = null;
        // Only the lookup is guarded. The pending entry is not removed here but by onCancel when
        // the download service reports the cancel, so until then the request stays pending and
        // load ignores the same EnhancedURI.
        synchronized (mSetsLock) {
            request = mPendingItems.get(remoteUri);
        }
        if (request != null) {
            mDownloadService.cancelDownloadRequest(request);
        }
    }

    /**
     * Removes all unused ad media files to free up space.
     *
     * This method should be called periodically to ensure that data is being reclaimed from disk.
     * This cleanup happens asynchronously.
     */
    public void cleanup() {
        // The map is emptied synchronously, so lookup and contains miss at once, while cancelling
        // and deleting happen later on the executor. Pending entries stay until their onCancel
        // arrives.
        synchronized (mSetsLock) {
            mDownloadedItems.clear();
        }

        // The cleanup task asynchronously cancels pending items and deletes the cache folder
        mExecutorService.execute(new ClearTask());
    }

    /**
     * Checks to see if cached media file has been downloaded.
     *
     * @param uri of a remote media file
     * @return true if the media file has been cached, false otherwise
     */
    public boolean contains(final EnhancedURI uri) {
        synchronized (mSetsLock) {
            // Null yields false rather than an exception.
            return uri != null && mDownloadedItems.contains(translateToLocalUri(uri));
        }
    }

    /**
     * Attempts to preload a remote URI in the proxy in order to make it accessible via a local file.
     *
     * @param remoteUri to be downloaded to a local file
     * @param initialPriorityOffset the initial priority offset associated with the download.
     * @param priorityLevel a priority within a priority tier (with lower values corresponding to higher
     *      priorities).
     * @param isPrimePreroll true if the download request is a primePreroll, otherwise false
     * @param listener optional extra download listener that may be provided for additional callbacks
     */
    public void load(final EnhancedURI remoteUri, final long initialPriorityOffset, final int priorityLevel,
            final boolean isPrimePreroll, @Nullable final DownloadListener listener) {
        // Uses the tier fixed at construction.
        load(remoteUri, initialPriorityOffset, priorityLevel, isPrimePreroll, mPriorityTier, listener);
    }

    /**
     * Attempts to preload a remote URI in the proxy in order to make it accessible via a local file.
     *
     * @param remoteUri to be downloaded to a local file
     * @param initialPriorityOffset the initial priority offset associated with the download.
     * @param priorityLevel a priority within a priority tier (with lower values corresponding to higher
     *      priorities).
     * @param isPrimePreroll true if the download request is a primePreroll, otherwise false
     * @param priorityTier the download priority tier which will be used when making download service calls
     * @param listener optional extra download listener that may be provided for additional callbacks.
     */
    public void load(final EnhancedURI remoteUri, final long initialPriorityOffset, final int priorityLevel,
            final boolean isPrimePreroll, final PriorityTier priorityTier, @Nullable final DownloadListener listener) {
        Preconditions.checkNotNull(remoteUri);
        synchronized (mSetsLock) {
            // Lookup action must be done separate from the contains call
            // to ensure that the in-storage call is still synchronized
            URI localUri = translateToLocalUri(remoteUri);
            // mPendingItems is keyed by EnhancedURI, which does not override equals, so only the
            // same instance counts as pending. The downloaded check uses the local path, which
            // depends on identifier and extension. A duplicate request is dropped along with its
            // listener, which then receives no callbacks.
            if (!mPendingItems.containsKey(remoteUri) && !mDownloadedItems.contains(localUri)) {
                DownloadRequestPriority priority = new DownloadRequestPriority(priorityTier, priorityLevel, initialPriorityOffset);

                // Create a listener that will call user listener methods and
                // report the appropriate success and failures to our internal ad cache
                final DownloadListenerSet listeners = new DownloadListenerSet();
                listeners.addListener(new UriProxyDownloadListener(remoteUri));

                // Allow the user to add their own listener for supplementary callbacks
                if (listener != null) {
                    listeners.addListener(listener);
                }

                // Create the download request object that tells the download service
                // a URI is being downloaded and how to handle errors and callbacks
                final BasicDownloadRequest downloadRequest = new BasicDownloadRequest(
                    /* url */ remoteUri.getURI().toString(),
                    /* saveCallback */ new UriProxySaveCallback(localUri.getPath()),
                    /* listeners */ listeners,
                    /* timeoutInNanos */ mDownloadTimeoutInNanos,
                    /* downloadRequestPriority */ priority
                );

                // If the download service throws an exception while trying to enqueue
                // the request then we will allow it to make it's way to the calling client
                // so that they can handle it from their side effectively
                mPendingItems.put(remoteUri, downloadRequest);
                // The pending entry is recorded first so that a completion callback, which removes
                // it under the same lock, cannot run before the entry exists.
                try {
                    mDownloadService.submitDownloadRequest(downloadRequest, false);
                } catch (RuntimeException e) {
                    mPendingItems.remove(remoteUri);
                    throw e;
                }
                DLog.logf("Submitted download request for URL: %s, prime preroll: %s, priority: %s", downloadRequest.getUrl(), isPrimePreroll, priorityTier);
            }
        }
    }

    /**
     * Looks up a remote URI to see if they were added to the proxy and downloaded.
     *
     * @param remoteUri of a remote media file
     * @return URI of a local file that was cached
     */
    public URI lookup(final EnhancedURI remoteUri) {
        // All lookups must be thread safe due to outside operations on the cache metadata
        synchronized (mSetsLock) {
            // A null remoteUri throws NullPointerException from translateToLocalUri. Only entries
            // recorded as downloaded are returned, never pending ones.
            URI localUri = translateToLocalUri(remoteUri);
            if (mDownloadedItems.contains(localUri)) {
                return localUri;
            }
            return null;
        }
    }

    /**
     * Removes a remote URI from the proxy, deleting it or canceling the download as is appropriate.
     *
     * This is different from cancel as it will ensure that the file is deleted in all circumstances.
     * @param remoteUri to be removed
     */
    public void remove(final EnhancedURI remoteUri) {
        // Cancel first to handle the inflight or pending download case
        cancel(remoteUri);

        // Inside the block, attempt the remove in order to determine if a delete
        // operation needs to be completed
        boolean shouldDelete = false;
        synchronized (mSetsLock) {
            // Only a tracked entry triggers deletion; a file on disk that the map no longer tracks
            // is left alone.
            shouldDelete = mDownloadedItems.remove(translateToLocalUri(remoteUri)) != null;
        }

        // Delete the file if it exists, this will happen asynchronously
        if (shouldDelete) {
            // Deletion is deferred, and RemoveTask rechecks the state under the lock before
            // touching the file.
            mExecutorService.execute(new RemoveTask(remoteUri));
        }
    }

    /**
     * Maps a remote URI to a local URI (inside our cache folder as a file).
     *
     * @param remoteUri remote media file uri which will be used to generate local file uri
     * @return the local file URI for the remote file
     */
    @VisibleForTesting
    URI translateToLocalUri(@Nonnull final EnhancedURI remoteUri) {
        Preconditions.checkNotNull(remoteUri);
        // Use original extension (dot plus three characters) if possible
        String extension = "";
        String path = remoteUri.getURI().getPath();
        int extensionIndex = path.lastIndexOf(".");
        // Takes the dot and the next three characters when present. "/ads/clip.mp4" gives ".mp4",
        // "/x/list.m3u8" gives ".m3u", and "/a.ts" has too few characters, so it gets no
        // extension.
        if (extensionIndex >= 0 && path.length() >= (extensionIndex + 4)) {
            extension = path.substring(extensionIndex, extensionIndex + 4);
        }

        // The name is the prefix, the identifier, then the extension; identifier "42" with ".mp4"
        // gives cached42.mp4 in the cache directory. Two remote URIs with the same identifier and
        // extension share one local file.
        return new File(mCacheDirectory + File.separator + FILE_PREFIX + remoteUri.getIdentifier() + extension).toURI();
    }

    /**
     * The download listener that keeps the pending and downloaded items up to date.
     *
     * This callback interlocks during the storage map update as these items need to be consistent
     * with the disk representation and be accessed from the cleanup and add methods.
     *
     * Logging is done outside of the synchronized block to allow the lock to be held for the smallest
     * time possible.
     */
    class UriProxyDownloadListener implements DownloadListener {
        private final EnhancedURI mRemoteUri;

        public UriProxyDownloadListener(EnhancedURI remoteUri) {
            mRemoteUri = remoteUri;
        }

        private void removePendingUri() {
            synchronized (mSetsLock) {
                mPendingItems.remove(mRemoteUri);
            }
        }

        @Override
        public void onCancel(DownloadRequest request) {
            // Cancel and failure only drop the pending entry; any partial file written by the save
            // callback is neither tracked nor deleted here.
            removePendingUri();
            DLog.logf("Canceled download from: %s", request.getUrl());
        }

        @Override
        public void onDownloadProgress(DownloadRequest request, DownloadStatistics statistics, long fileSize) {
            DLog.devf("Reporting download progress from: %s", request.getUrl());
        }

        @Override
        public void onFailure(DownloadRequest request, Exception exception, DownloadStatistics statistics) {
            removePendingUri();
            DLog.logf("Failed to download from: %s", request.getUrl());
        }

        @Override
        public void onSuccess(DownloadRequest request, DownloadStatistics statistics) {
            synchronized (mSetsLock) {
                mPendingItems.remove(mRemoteUri);
                // Pending removal and the add happen under one lock, so no observer sees the item
                // as neither pending nor downloaded. The recorded size is the byte count the
                // download processed, not a length read from disk.
                mDownloadedItems.add(translateToLocalUri(mRemoteUri), statistics.getBytesProcessed());
            }
            DLog.logf("Completed download from: %s", request.getUrl());
        }
    }

    /**
     * The callback that will save the stream into a file based on the remote URI.
     */
    class UriProxySaveCallback implements SaveCallback {
        private final String mSavePath;

        public UriProxySaveCallback(final String savePath) {
            mSavePath = savePath;
        }

        @Override
        public void save(final InputStream is, final int length) throws MediaException {
            try {
                mStorage.putInputStream(mSavePath, is, length);
            } catch (IOException e) {
                // Disk write errors are rethrown as a MediaException with code DISK_IO_ERROR.
                throw GenericMediaException.wrapIfNeeded(e, StandardErrorCode.DISK_IO_ERROR);
            }
        }
    }

    /**
     * A task that cancels pending downloads and deletes the cache directory.
     */
    class ClearTask implements Runnable {
        @Override
        public void run() {
            // Cancel pending items as we want to ensure that an item is not being downloaded
            // while deleting the directory
            synchronized (mSetsLock) {
                // The values are copied because cancelDownloadRequest may call onCancel on this
                // thread. That removes from mPendingItems while the reentrant lock is still held,
                // and iterating the live map would then throw ConcurrentModificationException.
                for (DownloadRequest request : ImmutableList.copyOf(mPendingItems.values())) {
                    mDownloadService.cancelDownloadRequest(request);
                }
            }
            try {
                // A delete failure is only logged; the map was already cleared by cleanup.
                mStorage.delete(mCacheDirectory);
            } catch (IOException e) {
                DLog.warnf("Failed to clean session cache folder: %s", mCacheDirectory);
            }
        }
    }

    /**
     * A task that deletes the provided remote URI, removing all on disk assets corresponding to it.
     */
    class RemoveTask implements Runnable {
        private final EnhancedURI mRemoteUriToRemove;

        public RemoveTask(EnhancedURI remoteUri) {
            mRemoteUriToRemove = remoteUri;
        }

        @Override
        public void run() {
            final URI localUri = translateToLocalUri(mRemoteUriToRemove);
            final File downloadedFile = new File(localUri);
            // A load may have run between remove and this task. The file is deleted only if it is
            // neither tracked as downloaded nor pending, and a failed delete is logged as an
            // error.
            synchronized (mSetsLock) {
                // If an extra re-add occurs before the delete completes, then
                // We do not delete the file since it might be downloaded already or pending
                if (!mDownloadedItems.contains(localUri) && !mPendingItems.containsKey(mRemoteUriToRemove)
                        && downloadedFile.exists() && !downloadedFile.delete()) {
                    DLog.errorf("Could not delete file at uri %s", localUri.toString());
                }
            }
        }
    }
}
