package com.amazon.alta.h2shared.helpers;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import com.amazon.alta.h2shared.images.ImageMetadata;
import com.amazon.alta.h2shared.utils.FileUtils;
import com.amazon.alta.h2shared.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Simple class for image download. Avoiding external reliances.
 * Spins up default 2 threads to avoid issues.
 */
public class ImageDownloader {
    /**
     * Default sized Thread pool to use to avoid strangling devices.
     */
    private static final int DEFAULT_POOL_SIZE = 2;

    private static final String TAG = Utils.getTag(ImageDownloader.class);

    private static final String TMP_FILE_SUFFIX = "_tmp";

    private static final String UA_NAME = "com.amazon.alta";
    private static final String UA_VERSION = "1.0.0";

    private static final int KEEP_ALIVE_TIME = 1; // minutes

    /**
     * Built once at class load, giving "name/version (model; Android sdk; brand)" with the
     * device's values.
     */
    private static final String UA_STRING = String.format(Locale.US, "%s/%s (%s; Android %d; %s)",
            UA_NAME, UA_VERSION, Build.MODEL, Build.VERSION.SDK_INT, Build.BRAND);

    /**
     * Internal thread pool for use with image downloads, to ensure we don't strangle performance.
     *
     */
    private ThreadPoolExecutor mExecutor;

    /**
     * The queue used for storing download requests.
     */
    private final BlockingQueue<Runnable> mQueue = new LinkedBlockingQueue<Runnable>();

    /**
     * Used as both the core and the maximum pool size.
     */
    private final int mThreadPoolSize;

    private static class RejectedHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(final Runnable r, final ThreadPoolExecutor executor) {
            // The queue is unbounded, so rejection comes from a shut-down executor. The task is
            // dropped with only this log and no callback.
            Log.e(TAG, Thread.currentThread().getName() + " execution rejected: " + r);
        }
    }

    /**
     * Interface for communicating with classes about the result of the download request
     *
     */
    public interface IImageDownloadCallback {
        /**
         * Called on success, allows for asynchronous informing of success
         * as well as access to metadata.
         *
         * @param imageMetadata metadata about the image
         */
        void onSuccess(final ImageMetadata imageMetadata);

        /**
         * Called on any failure, whether remote unavailable or local fault.
         *
         * @param imageMetadata metadata about the image
         */
        void onFailure(final ImageMetadata imageMetadata);
    }

    /**
     * Captures the metadata and callback at request time. Callbacks therefore run on a pool
     * thread, not the caller's thread.
     */
    private class ImageDownloaderRunnable implements Runnable {

        /**
         * image metadata for storing in the runnable
         * we take a reference before the download begins to ensure
         * against changes in other threads.
         */
        private final ImageMetadata mImageMetadata;

        /**
         * callback for notifying the calling thread of successful downloads.
         */
        private final IImageDownloadCallback mCallback;

        public ImageDownloaderRunnable(final ImageMetadata imageMetadata,
                final IImageDownloadCallback callback) {
            mImageMetadata = imageMetadata;
            mCallback = callback;
        }

        @Override
        public void run() {
            beginBlockingDownload(mImageMetadata, mCallback);
        }

    }

    /**
     * Default Constructor, sets the thread pool to 2.
     * 2 threads should be fine for our lightweight image downloading needs.
     *
     * @param context The application context.
     */
    public ImageDownloader(final Context context) {
        this(context, DEFAULT_POOL_SIZE);
    }

    /**
     * Custom constructor allows override of thread pool size.
     * Keep in mind, high number threads may compromise device performance, and overly low
     * may remove parallelism.
     *
     * @param context The application context
     * @param threadPoolSize the number of download threads
     */
    public ImageDownloader(final Context context, final int threadPoolSize) {
        // Must be at least 1, because ThreadPoolExecutor throws IllegalArgumentException for 0 or
        // less.
        mThreadPoolSize = threadPoolSize;
        initializeExecutor();
    }

    /**
     * Creates the download thread pool on the shared queue.
     */
    private void initializeExecutor() {
        //initialize executor service
        mExecutor = new ThreadPoolExecutor(mThreadPoolSize, mThreadPoolSize,
                KEEP_ALIVE_TIME, TimeUnit.MINUTES, mQueue);
        // A rebuilt executor reuses the same mQueue. stop() clears it, so old requests do not run
        // on the restarted pool.
        mExecutor.setRejectedExecutionHandler(new RejectedHandler());
    }

    /**
     * Begin a blocking HTTP download operation.
     *
     * @param imageMetadata metadata of the image
     *        imageMetadata cannot be null.
     * @param callback The callback for handling success/failure.
     */
    public void beginBlockingDownload(final ImageMetadata imageMetadata,
            final IImageDownloadCallback callback) {

        // Metadata is required, while the callback may be null and is then skipped.
        if (imageMetadata == null) {
            throw new IllegalArgumentException("Cannot fetch image, metadata object is null");
        }

        boolean success = false;
        try {
            success = fetchImage(imageMetadata);

            if (success) {
                if (null != callback) {
                    callback.onSuccess(imageMetadata);
                }
            } else if (null != callback) {
                callback.onFailure(imageMetadata);
            }
        } catch (final IOException e) {
            // Only IOException is mapped to onFailure. Runtime exceptions from fetchImage
            // propagate to the caller or pool thread.
            Log.e(TAG, "Cannot fetch image, failed while downloading to cache.");
            if (null != callback) {
                callback.onFailure(imageMetadata);
            }
        }
    }

    /**
     * API for downloading an image.
     *
     * Checks for cached image before downloading.
     *
     * @param imageMetadata                 The Meta data object containing the details about the image
     * @param callback                      The callback to callback on.
     * @param deleteExistingBeforeDownload  Whether to download even if a local file already exists.
     */
    public void downloadImage(final ImageMetadata imageMetadata,
            final IImageDownloadCallback callback, final boolean deleteExistingBeforeDownload) {
        // Shares the lock with stop(), so a shutdown cannot land between the isShutdown check and
        // execute.
        synchronized (this) {
            // A cached file reports success synchronously on the caller's thread, while a download
            // reports later from a pool thread. The callback must be non-null here.
            if (!deleteExistingBeforeDownload && imageMetadata.localFileExists()) {
                callback.onSuccess(imageMetadata);
            } else {

                ImageDownloaderRunnable imageDownloaderRunnable =
                        new ImageDownloaderRunnable(imageMetadata, callback);

                if (mExecutor.isShutdown()) {
                    // Restart the executor if it was stopped.
                    initializeExecutor();
                }
                mExecutor.execute(imageDownloaderRunnable);
            }
        }
    }

    /**
     * API for fetching an image.
     *
     * Will overwrite any file that pre-exists at the temporary filepath.
     * Will rename the file at the target Uri, overwriting if necessary.
     *
     * This method should not be called on the UI thread.
     *
     * @param metadata Metadata object containing all the info about the image
     * @return Returns a boolean indicating the result of the call
     * .
     * @throws IOException Exception if the download or writing the temporary file fails.
     */
    public boolean fetchImage(final ImageMetadata metadata) throws IOException {
        boolean success = false;

        // Both the local and remote targets are required. Otherwise this returns false without any
        // network call.
        if (metadata.getLocalFile() != null && metadata.getRemoteUri() != null) {
            final AndroidHttpClient client = AndroidHttpClient.newInstance(UA_STRING);
            try {
            final HttpResponse response = client.execute(new HttpGet(metadata.getRemoteUri()));

            // Only status 200 counts as success. Every other status returns false.
            if (null != response && response.getStatusLine().getStatusCode() == 200) {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    OutputStream out = null;
                    try {
                        // The body goes to a sibling file first, so a failed transfer never leaves
                        // a partial file at the final path. For example, /x/a.png is written as
                        // /x/a.png_tmp.
                        final File tempFile = new File(metadata.getLocalPath() + TMP_FILE_SUFFIX);

                        // write the response body into the temp file
                        out = new BufferedOutputStream(new FileOutputStream(tempFile));
                        entity.writeTo(out);
                        out.close();

                        final File downloadedFile = metadata.getLocalFile();
                        // Deleted first because File.renameTo is not guaranteed to replace an
                        // existing file.
                        if (downloadedFile.exists()) {
                            downloadedFile.delete();
                        }
                        if (!tempFile.renameTo(downloadedFile)) {
                            Log.e(TAG, "Cannot move downloaded image to its target path.");
                            tempFile.delete();
                            return false;
                        }

                        FileUtils.shareFileOrDirectory(downloadedFile.getAbsolutePath());

                        success = true;
                    } finally {
                        // Cleanup failures are only logged, so they never turn a completed write
                        // into a failure.
                        try {
                            if (out != null) {
                                out.close();
                            }
                            entity.consumeContent();
                        } catch (final IOException e) {
                            Log.w(TAG, "Ignoring exception while freeing resources: ", e);
                        }
                    }
                }
            }
            } finally {
                client.close();
            }
        } else {
            Log.e(TAG, "Cannot fetch image without source and target URIs.");
        }
        return success;
    }

    /**
     * Expose stop call for stopping downloads etc.
     */
    public void stop() {
        // Lock to avoid racing with downloadImage.
        synchronized (this) {
            // Interrupts running downloads. Pending requests are discarded without any callback.
            mExecutor.shutdownNow();
            mQueue.clear();
        }
    }
}
