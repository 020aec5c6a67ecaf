package com.amazon.avod.media.download.plugin.action;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.DownloadData;
import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter.BlockingDownloadResult;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Convenience {@link ContentFetcherPluginActionBase} for downloading content at a URL.
 */
public abstract class ContentPluginActionGetFileFromURL extends ContentFetcherPluginActionBase {
    
    private static final boolean DISABLE_GZIP_COMPRESSION = true;
    
    private final BlockingDownloadAdapter mBlockingDownloadAdapter;
    private final DiskStorage mDiskStorage;

    /*
     * Allows us to use a mock {@link BlockingDownloadAdapter}
     */
    @VisibleForTesting
    ContentPluginActionGetFileFromURL(
            @Nonnull final BlockingDownloadAdapter blockingDownloadAdapter,
            @Nonnull final DiskStorage diskStorage) {
        // Both collaborators are kept as given, so a test can substitute its own adapter and
        // storage.
        mBlockingDownloadAdapter = blockingDownloadAdapter;
        mDiskStorage = diskStorage;
    }
    
    public ContentPluginActionGetFileFromURL(@Nonnull final DownloadService downloadService) {
        // Each instance gets its own adapter around the shared service and its own DiskStorage.
        this(new BlockingDownloadAdapter(downloadService), new DiskStorage());
    }

    /**
     * Returns -1 when the result has no statistics. Otherwise it truncates nanoseconds to
     * milliseconds, e.g. 2,999,999 ns gives 2 ms.
     */
    private long getDownloadTime( final BlockingDownloadResult result ) {
        final DownloadStatistics stats = result.getStatistics();

        long time = -1;

        if ( stats != null  ) {
            time = TimeUnit.MILLISECONDS.convert(stats.getTotalTimeInNanos(), TimeUnit.NANOSECONDS);
        }

        return time;
    }

    private BlockingDownloadResult performDownload( final SaveCallback callback,
                                                    final String url,
                                                    final TimeSpan timeout,
                                                    final int timeoutAttempts,
                                                    final boolean priority,
                                                    final PriorityTier downloadPriority ) {
        // Validate requirements
        checkNotNull(url);
        checkNotNull(timeout);
        // At least one attempt is required. A value of 0 or less throws IllegalStateException
        // rather than IllegalArgumentException.
        checkState(timeoutAttempts > 0);

        // Build the download request and submit it to the download service
        final DownloadRequestPriority dlPriority = new DownloadRequestPriority(downloadPriority, timeoutAttempts, 0);
        // The adapter is both the request's listener and the object that blocks on it. The timeout
        // goes in as nanoseconds. The boolean is passed through as given; callers supply their
        // blockOnHighLowBandwidth flag here.
        final BasicDownloadRequest req = new BasicDownloadRequest(url, callback, mBlockingDownloadAdapter, timeout.getTotalNanoSeconds(), dlPriority, priority);
        // Blocks the calling thread until the request completes or fails.
        final BlockingDownloadResult result = mBlockingDownloadAdapter.submitRequestAndBlock(req, false);

        return result;
    }
    
    /**
     * Downloads a file from a given URL to the specified local path.
     * This should be used for files that don't need to retry.
     * 
     * This returns a {@link DownloadData} object that holds either the 
     * {@link File} download data, or null if there was an error. It also holds
     * the download time.
     *
     * @param localPath The local path to which the decoded file will be written to disk
     * @param url The download URL
     * @param timeout The timeout period for waiting for a download 
     * attempt
     * @param timeoutAttempts The number of times to re-attempt to download
     * 
     * @return The {@link DownloadData} result, holding the {@link File} containing the 
     * data at 'localPath' or null, if there was an error
     */
    @Nonnull
    protected DownloadData<File> downloadFileDataFromURL(
            final File localPath,
            final String url,
            final TimeSpan timeout,
            final int timeoutAttempts) {

        // Default disables the blocking state based on high/low bandwidth
        return downloadFileDataFromURL(localPath, url, timeout, timeoutAttempts, false, PriorityTier.AUXILIARY);
    }

    /**
     *
     * Overload to allow tier selection.  See also notes for initial
     * {@link ContentPluginActionGetFileFromURL#downloadFileDataFromURL} method.
     */
    @Nonnull
    protected DownloadData<File> downloadFileDataFromURL(final File localPath,
                                                         final String url,
                                                         final TimeSpan timeout,
                                                         final int timeoutAttempts,
                                                         final PriorityTier downloadPriority) {
        // Default disables the blocking state based on high/low bandwidth
        return downloadFileDataFromURL(localPath, url, timeout, timeoutAttempts, false, downloadPriority);
    }
    
    /**
     * Downloads a file from a given URL to the specified local path.
     * 
     * This returns a {@link DownloadData} object that holds either the 
     * {@link File} download data, or null if there was an error. It also holds
     * the download time.
     *
     * @param localPath The local path to which the decoded file will be written to disk
     * @param url The download URL
     * @param timeout The timeout period for waiting for a download 
     * attempt
     * @param timeoutAttempts The number of times to re-attempt to download
     * @param blockOnHighLowBandwidth Whether the request blocks based on high/low bandwidth
     * @param downloadPriority The priority tier of the request
     * 
     * @return The {@link DownloadData} result, holding the {@link File} containing the 
     * data at 'localPath' or null, if there was an error
     */
    @Nonnull
    protected DownloadData<File> downloadFileDataFromURL(@Nonnull final File localPath,
                                                         final String url,
                                                         final TimeSpan timeout,
                                                         final int timeoutAttempts,
                                                         final boolean blockOnHighLowBandwidth,
                                                         final PriorityTier downloadPriority) {
        // Checked before any request is built, so a null path fails without touching the network.
        checkNotNull(localPath, "localPath");
        
        // Save the results into localPath
        final PluginFileSaveCallback callback = new PluginFileSaveCallback(localPath);
        // The callback writes into localPath through saveDownload while this call blocks.
        final BlockingDownloadResult result = performDownload(callback, url, timeout, timeoutAttempts, blockOnHighLowBandwidth, downloadPriority);

        DownloadData<File> downloadData;

        // Both branches record the download time, which is -1 when no statistics came back.
        // Callers tell success from failure only by whether the data is null.
        if (result.isSuccess()) {
            DLog.logf("Completed the download of %s for %s", getPluginContext().getTitleId(), this);

            // Return the localpath, indicating success
            downloadData = new DownloadData<File>(localPath, getDownloadTime(result));

        } else {
            DLog.errorf("Failed to download %s for %s due to %s",
                    getPluginContext().getTitleId(), this, result.getException());

            // Return null for data, to signal failure
            downloadData = new DownloadData<File>(null, getDownloadTime(result));
        }

        return downloadData;
    }

    /**
     * @deprecated Use {@link #downloadFileDataFromURL} instead.
     */
    @Deprecated
    @Nullable
    protected File downloadFromURL(
            final File localPath,
            final String url,
            final TimeSpan timeout,
            final int timeoutAttempts) {


        // Keeps the old contract: the download time is dropped and null means failure.
        return downloadFileDataFromURL(localPath, url, timeout, timeoutAttempts, false, PriorityTier.AUXILIARY).getDownloadData();
    }
    
    /**
     * Downloads a file from a given URL.
     * 
     * This returns a {@link DownloadData} object that holds either the 
     * {@link InputStream} download data, or null if there was an error.
     * It also holds the download time.
     *
     * If the content requires caching for more than this request, do not use this method - 
     * use {@link #downloadFileDataFromURL}. This method leaves the op as a non-retriable
     * request. 
     *
     * @param url The URL of the content to download
     * @param timeout The timeout period for waiting for a 
     * download attempt
     * @param timeoutAttempts The number of times to re-attempt to download
     * 
     * @return The {@link DownloadData} result, holding the {@link InputStream} containing the 
     * downloaded data or null, if there was an error
     */ 
    @Nullable
    protected DownloadData<InputStream> downloadFromURLAsStream(
            final String url,
            final TimeSpan timeout,
            final int timeoutAttempts) {

        // Buffer the results into memory
        final InMemorySaveCallback callback = new InMemorySaveCallback();
        // Always uses the AUXILIARY tier without bandwidth blocking; this method has no overload
        // to change either.
        BlockingDownloadResult result = performDownload(callback, url, timeout, timeoutAttempts, false, PriorityTier.AUXILIARY);
        DownloadData<InputStream> downloadData;

        if (result.isSuccess()) {
            DLog.logf("%s was buffered with sucess for %s.", getPluginContext().getTitleId(), this);

            // Return the buffered stream, indicating success
            downloadData = new DownloadData<InputStream>(callback.getInputStream(), getDownloadTime(result));

        } else {
            DLog.errorf("Failed to download %s for %s", getPluginContext().getTitleId(), this);

            // Return null for data, to signal failure
            downloadData = new DownloadData<InputStream>(null, getDownloadTime(result));
        }

        return downloadData;
    }

    /**
     * The size is passed through to DiskStorage unchanged. An IOException becomes a MediaException
     * with DISK_IO_ERROR.
     */
    protected void saveDownload(final File targetLocation, final InputStream in,
                                final int size) throws MediaException {
        checkNotNull(targetLocation);
        checkNotNull(in);

        try {
            mDiskStorage.putInputStream(targetLocation.getAbsolutePath(), in, size);
        } catch (final IOException ex) {
            throw GenericMediaException.wrapIfNeeded(ex, StandardErrorCode.DISK_IO_ERROR);
        }
    }

    /**
     * {@link SaveCallback} that buffers its results into memory.
     */
    static class InMemorySaveCallback implements SaveCallback {

        /**
         * Null until save has run.
         */
        private InputStream mInputStream;

        @Nullable
        public InputStream getInputStream() {
            return mInputStream;
        }

        @Override
        public void save(final InputStream in, final int size) throws MediaException {
            try {
                // Buffer the whole download into memory
                mInputStream = new ByteArrayInputStream(ByteStreams.toByteArray(in));
            } catch (final IOException e) {
                // Read failures are reported as DISK_IO_ERROR even though nothing here touches
                // disk.
                throw GenericMediaException.wrapIfNeeded(e, StandardErrorCode.DISK_IO_ERROR);
            }
        }
    }

    /**
     * {@link SaveCallback} implementation to save downloads to a File.
     */
    class PluginFileSaveCallback implements SaveCallback {
        
        private final File mSavePath;
        
        public PluginFileSaveCallback(final File savePath) {
            mSavePath = savePath;
        }
        
        @Override
        public void save(final InputStream in, final int size) throws MediaException {
            // Goes through the outer instance, so a subclass that overrides saveDownload changes
            // how every file download is written.
            saveDownload(mSavePath, in, size);
        }
        
    }
}
