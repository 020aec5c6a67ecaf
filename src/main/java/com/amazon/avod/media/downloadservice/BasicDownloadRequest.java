/*
 * Holds the URL, headers, callbacks, timeout, priority and compression flag of one download
 * request behind the DownloadRequest interface. The two shorter constructors delegate to the full
 * one, filling in no headers and, for the shortest, compression left enabled. The enqueue priority
 * starts unset, so the priority given at construction is reported until setEnqueuePriority
 * replaces it. Apart from that enqueue priority, every value is fixed at construction.
 */
package com.amazon.avod.media.downloadservice;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

public class BasicDownloadRequest implements DownloadRequest {

    private static final boolean DISABLE_GZIP_COMPRESSION = true;

    /**
     * Null until setEnqueuePriority is called; it is the only field that changes after
     * construction.
     */
    private DownloadRequestPriority mEnqueuePriority;
    private final String mDownloadUrl;
    private final Map<String, String> mHeaders;
    private final SaveCallback mSaveCallback;
    private final DownloadListener mDownloadListener;
    private final long mTimeoutInNanos;
    private final DownloadRequestPriority mPriority;
    private final boolean mShouldDisableCompression;

    public BasicDownloadRequest(final String downloadUrl,
                                final SaveCallback saveCallback,
                                final DownloadListener downloadListener,
                                final long timeoutInNanos,
                                final DownloadRequestPriority priority) {
        // Passing false means compression is not disabled for requests built this way.
        this(downloadUrl, saveCallback, downloadListener, timeoutInNanos, priority, false);
    }

    public BasicDownloadRequest(final String downloadUrl,
                                final SaveCallback saveCallback,
                                final DownloadListener downloadListener,
                                final long timeoutInNanos,
                                final DownloadRequestPriority priority,
                                final boolean shouldDisableCompression) {
        // The empty map from Collections is immutable, so getHeaders returns a map that callers
        // cannot add to.
        this(downloadUrl, Collections.<String, String>emptyMap(), saveCallback, downloadListener, timeoutInNanos,
             priority, shouldDisableCompression);
    }
    
    public BasicDownloadRequest(final String downloadUrl,
                                final Map<String, String> headers,
                                final SaveCallback saveCallback,
                                final DownloadListener downloadListener,
                                final long timeoutInNanos,
                                final DownloadRequestPriority priority,
                                final boolean shouldDisableCompression) {
        mDownloadUrl = downloadUrl;
        // The map is stored as given rather than copied, so later changes made by the caller show
        // through getHeaders.
        mHeaders = headers;
        mSaveCallback = saveCallback;
        mDownloadListener = downloadListener;
        mTimeoutInNanos = timeoutInNanos;
        mPriority = priority;
        mShouldDisableCompression = shouldDisableCompression;
    }

    @Nonnull
    @Override
    public DownloadRequestPriority getEnqueuePriority() {
        // For example, a request built with priority P reports P here until setEnqueuePriority(Q)
        // is called, after which it reports Q while getPriority still reports P.
        return (mEnqueuePriority != null) ? mEnqueuePriority : mPriority;
    }

    @Override
    public long getExpectedDownloadSize() {
        return -1;
    }

    @Nonnull
    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Nonnull
    @Override
    public DownloadListener getListener() {
        return mDownloadListener;
    }

    @Nonnull
    @Override
    public DownloadRequestPriority getPriority() {
        return mPriority;
    }

    @Nonnull
    @Override
    public SaveCallback getSaveCallback() {
        return mSaveCallback;
    }

    @Override
    public int getStatsTag() {
        return 268435456;
    }

    @Override
    public long getTimeoutInNanos() {
        return mTimeoutInNanos;
    }
    
    @Nonnull
    @Override
    public String getUrl() {
        return mDownloadUrl;
    }

    @Override
    public void setEnqueuePriority(@Nonnull final DownloadRequestPriority priority) {
        // A null priority is rejected with a NullPointerException naming "enqueuePriority", so
        // once set this value can never go back to falling back on mPriority.
        mEnqueuePriority = Preconditions.checkNotNull(priority, "enqueuePriority");
    }

    @Override
    public boolean shouldDisableCompression() {
        return mShouldDisableCompression;
    }

}
