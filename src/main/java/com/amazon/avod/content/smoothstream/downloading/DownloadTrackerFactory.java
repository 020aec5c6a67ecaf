/*
 * Creates download trackers that share one download service, content store, fragment validator,
 * exception and prioritization helpers, and buffer pool. Each tracker gets a handle from a counter
 * owned by the factory. It is also initialized with its session context and controller before it
 * is returned. After dispose, the factory refuses to create any more trackers.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Creates instances of {@link DownloadServiceDownloadTracker}, each with its own download handle.
 */
public class DownloadTrackerFactory {
    /**
     * Initial download time in nanoseconds that the shorter overload passes to trackers when the
     * caller supplies none.
     */
    private static final long DEFAULT_TIME_IN_NANOS = 705032704L;

    /**
     * Starts at 0 and gives each new tracker the next value, so handles run 0, 1, 2 and stay
     * distinct even when trackers are created on several threads.
     */
    private final AtomicLong mDownloadHandle;
    private final SmoothStreamingContentStore mContentStore;
    private final DownloadService mDownloadService;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private FragmentValidator mValidator;
    private final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    private SurgingResourcePool<GrowableBuffer> mBufferPool;
    private boolean mIsTerminated;

    public DownloadTrackerFactory(final DownloadService downloadService,
                                  final Mp4FragmentParser mp4FragmentParser,
                                  final SmoothStreamingPlaybackConfig playbackConfig,
                                  final SmoothStreamingContentStore contentStore,
                                  final SurgingResourcePool<GrowableBuffer> bufferPool) {
        this.mDownloadHandle = new AtomicLong(0);
        this.mContentStore = contentStore;
        this.mDownloadService = downloadService;
        this.mPlaybackConfig = playbackConfig;
        // One validator, built from the parser and config, is shared by all trackers of this
        // factory.
        this.mValidator = new FragmentValidator(mp4FragmentParser, mPlaybackConfig);
        this.mExceptionUtils = new SmoothStreamingDownloadExceptionUtils();
        this.mPrioritizationUtils = new SmoothStreamingRequestPrioritizationUtils(mPlaybackConfig);
        mBufferPool = bufferPool;
        mIsTerminated = false;
    }

    /**
     * Marks the factory terminated and drops its references to the buffer pool and validator;
     * after this, newDownloadTracker throws IllegalStateException.
     */
    public void dispose() {
        mIsTerminated = true;
        mBufferPool = null;
        mValidator = null;
    }

    public DownloadServiceDownloadTracker newDownloadTracker(final ContentSessionContext context,
            final FragmentDownloadController fragmentDownloadController,
            final ScheduledExecutorService retryScheduledExecutor) {
        return newDownloadTracker(context, fragmentDownloadController, retryScheduledExecutor,
                DEFAULT_TIME_IN_NANOS);
    }

    public DownloadServiceDownloadTracker newDownloadTracker(final ContentSessionContext context,
            final FragmentDownloadController fragmentDownloadController,
            final ScheduledExecutorService retryScheduledExecutor,
            final long initialDownloadTimeInNanos) {
        Preconditions.checkState(!mIsTerminated, "Call after object is terminated");
        DownloadServiceDownloadTracker mDownloadTracker = new DownloadServiceDownloadTracker(
                mDownloadService, mValidator, mContentStore, mExceptionUtils,
                mPrioritizationUtils, mPlaybackConfig, retryScheduledExecutor, mBufferPool,
                mDownloadHandle.getAndIncrement());
        // The tracker is initialized before it is returned, so callers get it already bound to its
        // context, controller and starting download time.
        mDownloadTracker.initialize(context, fragmentDownloadController, initialDownloadTimeInNanos);
        return mDownloadTracker;
    }
}
