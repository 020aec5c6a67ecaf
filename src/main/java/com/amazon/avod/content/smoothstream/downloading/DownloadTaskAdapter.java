/*
 * Wraps one stream's reader state, size estimator and concurrent fragment downloader behind the
 * DownloadTask interface. Size and time queries go to the estimator, error and bandwidth queries
 * go to the downloader, and fragment requests go to the stream state. start, cancel and
 * onContentContextChanged move a small state machine under the instance lock and start or stop the
 * downloader to match. requestFragment polls the stream state and sleeps on a separate monitor
 * between tries, which the registered observer wakes on every stream state change. It also tracks
 * the next expected chunk, so a jump in chunk index is reported to the stream state as a seek.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.ContentSizeEstimator;
import com.amazon.avod.content.smoothstream.streamstate.StreamReaderState;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateObserver;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adapts the stream state and fragment downloader of a single stream to a {@link DownloadTask}.  Fragment requests
 * block until the fragment is available or the task is no longer active.
 */
public class DownloadTaskAdapter implements DownloadTask {
    /**
     * Marks that no chunk has been predicted yet; because it is negative, isSeeking never reports
     * a seek for it, so the first request after construction cannot trigger one.
     */
    private static final int INVALID_CHUNK_INDEX = Integer.MIN_VALUE;
    /**
     * Default upper bound on each wait in requestFragment; cancel does not wake the monitor, so a
     * blocked request notices shutdown only after a wait of about this length ends.
     */
    private static final TimeSpan MAX_WAIT_TIME = TimeSpan.fromSeconds(1.0);

    /**
     * Kept apart from the instance lock that guards mCurrentState, so a request waiting here holds
     * no lock that start, cancel or onContentContextChanged need.
     */
    private final Object mMonitor = new Object();

    private final ContentSessionContext mContext;
    private final StreamIndex mStreamIndex;
    private final StreamReaderState mStreamState;
    private final ConcurrentFragmentDownloader mStreamDownloader;
    private final ContentSizeEstimator mSizeEstimator;
    private final TimeSpan mMaxWaitTime;

    /**
     * Guarded by the instance lock; only RUNNING and PAUSED count as active, so requests made
     * before start or after cancel return null at once.
     */
    private TaskState mCurrentState = TaskState.NOT_STARTED;
    /**
     * Chunk index one past the last non-init fragment returned by requestFragment; the next
     * request is compared against it to detect seeks.
     */
    private int mPredictedNextChunkIndex = INVALID_CHUNK_INDEX;
    private final StreamStateObserver mObserver = new StreamStateObserver() {

        @Override
        public void onStreamPositionChanged() {
            // NoOp
        }

        // Wakes every request blocked in requestFragment so it retries getFragment at once instead
        // of waiting out the full timeout.
        @Override
        public void onStreamStateChanged() {
            synchronized (mMonitor) {
                mMonitor.notifyAll();
            }
        }
    };

    public DownloadTaskAdapter(ContentSessionContext context, StreamIndex streamIndex, ContentSizeEstimator sizeEstimator, StreamReaderState streamState, ConcurrentFragmentDownloader fragmentDownloader) {
        this(context, streamIndex, sizeEstimator, streamState, fragmentDownloader, MAX_WAIT_TIME);
    }

    @VisibleForTesting
    public DownloadTaskAdapter(ContentSessionContext context, StreamIndex streamIndex, ContentSizeEstimator sizeEstimator, StreamReaderState streamState, ConcurrentFragmentDownloader fragmentDownloader, TimeSpan maxWaitTime) {
        mContext = context;
        mStreamIndex = streamIndex;
        mSizeEstimator = sizeEstimator;
        mStreamState = streamState;
        // Without this registration, blocked requests would retry only when their wait times out.
        mStreamState.registerObserver(mObserver);
        mStreamDownloader = fragmentDownloader;
        mMaxWaitTime = maxWaitTime;
    }

    /**
     * The lock is reentrant, so onContentContextChanged can call this while it already holds the
     * lock.
     */
    private boolean isActive() {
        synchronized (this) {
            return mCurrentState == TaskState.RUNNING
                    || mCurrentState == TaskState.PAUSED;
        }
    }

    @Override
    public boolean canServiceRequest(final SmoothStreamingURI fragmentUri) {
        return fragmentUri.getStream().getType() == mStreamIndex.getType();
    }

    @Override
    public void cancel() {
        // A PAUSED task has already stopped its downloader, so only RUNNING needs a stop; every
        // prior state ends in SHUTDOWN, which makes blocked requests return null after their next
        // wait.
        synchronized (this) {
            if (mCurrentState == TaskState.RUNNING) {
                mStreamDownloader.stop();
            }
            mCurrentState = TaskState.SHUTDOWN;
        }
    }

    @Override
    public void dispose() {
        mStreamDownloader.dispose();
    }

    @Override
    public int getAverageVideoBandwidthBps() {
        // Non-video streams report 0 rather than their downloader's measured rate.
        return mStreamIndex.isVideo() ? mStreamDownloader.getBandwidthBps() : 0;
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long queryStartTimeNanos) {
        return mSizeEstimator.getDownloadedTimeAfterPositionInNanos(queryStartTimeNanos);
    }

    @Override
    public long getFirstAvailableTimeInNanos() {
        return mSizeEstimator.getFirstAvailableTimeInNanos();
    }

    @Override
    public long getLastAvailableTimeInNanos() {
        return mSizeEstimator.getLastAvailableTimeInNanos();
    }

    @Override
    public long getRemainingNeededSizeInBytes() {
        return mSizeEstimator.getRemainingNeededSizeInBytes();
    }

    public @Nonnull
    StreamIndex getStreamIndex() {
        return mStreamIndex;
    }

    @Override
    public StreamType getStreamType() {
        return mStreamIndex.getType();
    }

    @Override
    public long getTotalNeededSizeInBytes() {
        return mSizeEstimator.getTotalNeededSizeInBytes();
    }

    @Override
    public boolean hasDownloadErrors() {
        return mStreamDownloader.hasDownloadErrors();
    }

    @Override
    public boolean hasUpdatesForContentView() {
        return mStreamDownloader.hasUpdatesForContentView();
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long queryStartTimeNanos) {
        return mSizeEstimator.isFullyDownloadedFromNanos(queryStartTimeNanos);
    }

    /**
     * A seek is a request for a different non-negative chunk than the one predicted, once a
     * prediction exists, on a video or audio stream; other stream types never seek. For example,
     * predicted 5 and requested 9 on video gives true, while predicted 5 and requested 5, or no
     * prediction yet, gives false.
     */
    @VisibleForTesting
    boolean isSeeking(final int predictedChunkIndex, final int requestedChunkIndex) {
        if (predictedChunkIndex < 0) {
            return false;
        }

        if (predictedChunkIndex == requestedChunkIndex) {
            return false;
        }

        if (requestedChunkIndex < 0) {
            return false;
        }

        return mStreamIndex.isVideo() || mStreamIndex.isAudio();
    }

    @Override
    public void notifyFragmentCorrupt(final SmoothStreamingURI fragmentUri) {
        // Throws IllegalArgumentException when the fragment's stream type differs from this
        // task's.
        Preconditions.checkArgument(canServiceRequest(fragmentUri), "Can't service this request!");
        mStreamState.markAsErrored(fragmentUri);
    }

    @Override
    public void notifyLivePointUpdated(final long livePointNanos) {
        mStreamState.notifyLivePointUpdated(livePointNanos);
    }

    @Override
    public void onContentContextChanged() {
        //  Ignore the request if the task is not active
        synchronized (this) {
            if (isActive()) {
                // Downloading should continue unless playback is limited to what is already
                // buffered; only RUNNING and PAUSED swap, so a task that was never started or was
                // cancelled is left as it is.
                final boolean shouldBeDownloading = !mContext.getState().isPlaybackRestrictedToBufferedContent();

                if (mCurrentState == TaskState.RUNNING && !shouldBeDownloading) {
                    mCurrentState = TaskState.PAUSED;
                    mStreamDownloader.stop();
                } else if (mCurrentState == TaskState.PAUSED && shouldBeDownloading) {
                    mCurrentState = TaskState.RUNNING;
                    mStreamDownloader.start();
                }
            }
        }
    }

    @Override
    public void releaseFragment(final FragmentStreamRequestResult fragment) {
        mStreamState.releaseFragment(fragment);
    }

    /**
     * Fetches a new fragment
     *
     * @param fragmentUri
     *  The fragment to be fetched
     * @param downloadId
     *  The download id passed on to the stream state.
     */
    @Override
    public FragmentStreamRequestResult requestFragment(final SmoothStreamingURI fragmentUri,
                                                       final @Nullable String downloadId) throws ContentException {
        Preconditions.checkArgument(canServiceRequest(fragmentUri), "Can't service this request!");

        // Seek detection runs before the fetch, so the stream state moves to the requested
        // presentation time before getFragment is asked for it.
        if (isSeeking(mPredictedNextChunkIndex, fragmentUri.getChunkIndex())) {
            DLog.logf("Seek detected!  Next fragment is %s", fragmentUri);
            mStreamState.onSeek(fragmentUri.getPresentationTimeInNanos());
        }

        while(isActive()) {
            // Null means the fragment is not ready yet; the loop then waits for a state change or
            // the timeout and tries again while the task stays active.
            final FragmentStreamRequestResult fragment = mStreamState.getFragment(fragmentUri, downloadId);
            if (fragment == null) {
                synchronized (mMonitor) {
                    try {
                        mMonitor.wait(mMaxWaitTime.getTotalMilliseconds());
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag for the caller and gives up, so the method
                        // returns null.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                continue;
            }

            // Init fragments have no place in the chunk sequence, so they leave the prediction
            // unchanged; otherwise returning chunk 7 predicts 8.
            if (!fragmentUri.isInitFragment()) {
                mPredictedNextChunkIndex = fragmentUri.getChunkIndex() + 1;
            }

            return fragment;
        }
        // Reached when the task is not active or stops being active, or when the wait was
        // interrupted.
        return null;
    }

    @Override
    public void restrictToQuality(@Nonnull QualityLevel level, @Nonnull long expirationTimeMillis) {
        // Quality restrictions apply only to video streams; other streams ignore them.
        if (mStreamIndex.isVideo()) {
            mStreamState.restrictToQuality(level, expirationTimeMillis);
        }
    }

    @Override
    public void start() {
        synchronized (this) {
            // Starting from PAUSED or SHUTDOWN also restarts the downloader; calling start again
            // while RUNNING does nothing.
            if (mCurrentState != TaskState.RUNNING) {
                mCurrentState = TaskState.RUNNING;
                mStreamDownloader.start();
            }
        }
    }

    private enum TaskState {
        NOT_STARTED,
        PAUSED,
        RUNNING,
        SHUTDOWN
    }
}
