/*
 * Runs concurrent fragment downloads for one stream and feeds the results back to the stream
 * state, the bitrate selector and the events listener. start creates a single-thread executor and
 * a rolling bandwidth aggregator. It then calls updateActiveRequests, which takes the next URI
 * from the stream state and walks forward through later URIs, starting one tracker per chunk index
 * until the concurrency cap is reached. Trackers report back through onSuccess and onFailure: a
 * success frees its slot and refills, and a failure cancels every later chunk. The chunk-index map
 * is shared between these callbacks and is guarded by its own monitor, while listener and
 * stream-state notifications are posted to the executor. initialize must run before start, because
 * start already reads the stream state.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelector;
import com.amazon.avod.content.smoothstream.quality.StreamingState;
import com.amazon.avod.content.smoothstream.streamstate.StreamDownloaderState;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Allows the engine to control the flow of fragment downloads.
 */
public class SmoothStreamingConcurrentFragmentDownloader implements ConcurrentFragmentDownloader {
    private final ContentUrlSelector mContentUrlSelector;
    /**
     * Also serves as the lock for mCompletedDownloadsInLogInterval; it is restarted in start and
     * again each time a log line is written.
     */
    private final Stopwatch mLogTimer = Stopwatch.createUnstarted(Tickers.androidTicker());
    // Mapping between the chunk index of the entry being downloaded and the DownloadServiceDownloadTracker
    // handling it. It allows us to correlate the callbacks and the Smooth Streaming URIs being tracked.
    private final Map<Integer, DownloadServiceDownloadTracker> mUriRequestMap = Maps.newHashMap();
    /**
     * Switched only by compareAndSet in start and stop; updateActiveRequests reads it so that no
     * new requests are queued once stopped.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    // Config
    private final int mBandwidthAverageWindowSize;
    /**
     * Upper bound on entries in mUriRequestMap; with a value of zero or less hasAdditionalCapacity
     * is never true, so nothing is downloaded.
     */
    private final int mNumConcurrentDownloads;
    private final TimeSpan mLogInterval;

    private DownloadEventsListener mEventsListener;
    private DownloadTrackerFactory mHandlerFactory;
    /**
     * Created anew in start and shut down in stop; it has one thread, so posted callbacks run in
     * the order they were submitted.
     */
    private ScheduledExecutorService mScheduledExecutor;

    private ContentSessionContext mContext;
    private StreamIndex mStreamIndex;

    private StreamingBitrateSelector mBitrateSelector;
    private StreamDownloaderState mStreamState;
    /**
     * Built in start with the configured window size, so getBandwidthBps needs start to have run
     * first.
     */
    private IntRollingStatisticsAggregator mBandwidthSampleAggregator;
    private int mCompletedDownloadsInLogInterval = 0;
    /**
     * Both counters only grow; hasUpdatesForContentView and hasDownloadErrors just test whether
     * they are above zero.
     */
    private long mFragmentsDownloadCompleted = 0l;
    private long mFragmentsDownloadError = 0l;

    /**
     * Takes the config values directly, unlike the public constructor, which reads them from a
     * SmoothStreamingPlaybackConfig.
     */
    @VisibleForTesting
    SmoothStreamingConcurrentFragmentDownloader(@Nonnull final DownloadTrackerFactory handlerFactory,
                                                            @Nonnull final ContentUrlSelector contentUrlSelector,
                                                            final int bandwidthAverageWindowSize,
                                                            final int numConcurrentDownloads,
                                                            @Nonnull final TimeSpan logInterval) {
        mHandlerFactory = handlerFactory;
        mContentUrlSelector = contentUrlSelector;
        mBandwidthAverageWindowSize = bandwidthAverageWindowSize;
        mNumConcurrentDownloads = numConcurrentDownloads;
        mLogInterval = logInterval;
    }

    public SmoothStreamingConcurrentFragmentDownloader(@Nonnull final DownloadTrackerFactory handlerFactory,
            @Nonnull final ContentUrlSelector contentUrlSelector,
            @Nonnull final SmoothStreamingPlaybackConfig config) {
        this(handlerFactory,
                contentUrlSelector,
                config.getBandwidthAverageCount(),
                config.getConcurrentDownloadTaskNumberOfRequests(),
                config.getLogFragmentInfoAfterTime());

    }

    /**
     * Removes and cancels every tracker whose chunk index is greater than the given URI's; a null
     * URI maps to Integer.MIN_VALUE, so every tracker is cancelled. For example, with keys 4, 5
     * and 6 and a URI of chunk 5, only 6 is removed.
     */
    private void cancelRequestsAfter(@Nullable final SmoothStreamingURI uri) {
        final int requestedUriIndex = (uri == null) ? Integer.MIN_VALUE : uri.getChunkIndex();
        final ArrayList<DownloadServiceDownloadTracker> toCancel = new ArrayList<DownloadServiceDownloadTracker>();

        synchronized (mUriRequestMap) {
            for (Iterator<Map.Entry<Integer, DownloadServiceDownloadTracker>> iterator = mUriRequestMap.entrySet().iterator(); iterator.hasNext();) {
                final Map.Entry<Integer, DownloadServiceDownloadTracker> entry = iterator.next();
                if (entry.getKey() > requestedUriIndex) {
                    toCancel.add(entry.getValue());
                    iterator.remove();
                }
            }
        }

        // Trackers are cancelled only after the map monitor is released, so cancel never runs
        // while that lock is held.
        for (final DownloadServiceDownloadTracker cancelEntry : toCancel) {
            cancelEntry.cancel();
        }
    }

    /**
     * Check if we can download more fragments. A capacity is available when the map has room for
     * more fragment to be downloaded.
     */
    private boolean hasAdditionalCapacity() {
        synchronized (mUriRequestMap) {
            return mUriRequestMap.size() < mNumConcurrentDownloads;
        }
    }

    private boolean isCurrentlyDownloading(final SmoothStreamingURI uri) {
        synchronized (mUriRequestMap) {
            return mUriRequestMap.containsKey(uri.getChunkIndex());
        }
    }

    /**
     * Counts each completion. Once the whole seconds elapsed exceed the log interval, it logs the
     * count and the average bandwidth, then restarts the timer and the count. With a 10 s
     * interval, 10 elapsed seconds do not log; 11 do.
     */
    private void logFragmentsDownloaded(@Nonnull final SmoothStreamingURI uri) {
        synchronized (mLogTimer) {
            mCompletedDownloadsInLogInterval++;
            final long elapsedTimeInS = mLogTimer.elapsed(TimeUnit.SECONDS);

            if (elapsedTimeInS > mLogInterval.getTotalSeconds()) {
                DLog.logf("Downloaded %s (%d fragments downloaded in last %d seconds).",
                        uri, mCompletedDownloadsInLogInterval, elapsedTimeInS);
                DLog.logf("Average %s specific bandwidth bps: %d", uri.getStream().getType(), getBandwidthBps());
                mLogTimer.reset().start();
                mCompletedDownloadsInLogInterval = 0;
            }
        }
    }

    /**
     * Fills free download slots starting at the stream state's next request; called on start,
     * after each success, after a seek, and when the stream state changes with nothing in flight.
     */
    private void updateActiveRequests() {
        //If stopped do not queue any more requests
        if (!mIsRunning.get()) {
            return;
        }

        // Returns early when full, so getNextRequest is not called and onBufferFilled is not
        // raised needlessly.
        final boolean hadAdditionalCapacity = hasAdditionalCapacity();
        if (!hadAdditionalCapacity) {
            return;
        }

        // first get the next request.
        SmoothStreamingURI uri = mStreamState.getNextRequest();
        // A null request also skips the loop below, because its first condition fails.
        if (uri == null) {
            // No next request means the buffer is full; notify the events listener.
            mEventsListener.onBufferFilled();
        }

        //then download if we have capacity
        synchronized (mUriRequestMap) {
            // Stops at the end of the URI chain, at the cap, or when the stream state refuses a
            // URI. URIs already downloaded or in flight are skipped, but the walk goes on. With a
            // cap of 3 and chunk 7 in flight, a next request of 7 skips 7, starts 8 and 9, then
            // stops.
            while (uri != null &&
                    hasAdditionalCapacity() &&
                    mStreamState.shouldDownloadUri(uri)) {
                if (!mStreamState.isUriDownloaded(uri) &&
                        !isCurrentlyDownloading(uri)) {
                    DownloadServiceDownloadTracker handler = mHandlerFactory.newDownloadTracker(mContext, this, mScheduledExecutor);

                    // The entry is registered before download starts, so the slot counts toward
                    // the cap and the chunk is treated as in flight.
                    mUriRequestMap.put(uri.getChunkIndex(), handler);
                    handler.download(uri);
                }

                uri = uri.getNextURI();
            }
        }
    }

    /**
     * Adds the sample to the rolling window and passes both the raw sample and the new average to
     * the bitrate selector.
     */
    private int updateBandwidth(final int downloadBandwidthInBps) {
        mBandwidthSampleAggregator.addSample(downloadBandwidthInBps);
        final int bandwidth = mBandwidthSampleAggregator.getAverage();

        // Notify the bitrate selector of the new sample and the rolling average.
        mBitrateSelector.updateBandwidth(downloadBandwidthInBps, bandwidth);

        return bandwidth;
    }

    private void updateBufferSize(final long durationAfterPlayPositionInNanos, final boolean isSeeking) {
        mBitrateSelector.updateBufferSizeInNanos(durationAfterPlayPositionInNanos);
        mEventsListener.onBufferSizeChange(durationAfterPlayPositionInNanos, mStreamIndex, isSeeking);
    }

    /**
     * Releases the tracker factory once; any later call only logs a warning.
     */
    @Override
    public void dispose() {
        if (mHandlerFactory != null) {
            mHandlerFactory.dispose();
            mHandlerFactory = null;
        } else {
            DLog.warnf("dispose() is called more than once!");
        }
    }

    @Override
    public int getBandwidthBps() {
        return mBandwidthSampleAggregator.getAverage();
    }

    /**
     * The selector picks the parameters. The listener is told asynchronously on the executor;
     * after stop that post is rejected and only logged, but the parameters are still returned.
     */
    @Override
    public FragmentDownloadParameters getDownloadParameters(@Nonnull final SmoothStreamingURI uri,
            final int representationIndex,
            final long timeoutInNanos) {
        final FragmentDownloadParameters params = mBitrateSelector.getDownloadParameters(uri, representationIndex);
        try {
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEventsListener.onFragmentDownloadRequested(params.getSmoothStreamingURI());
                }
            });
        } catch (final RejectedExecutionException e) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadRequested. Callback will not be called.");
        }

        return params;
    }

    /**
     * Returns the content URL currently selected by the URL selector.
     */
    @Override
    public ContentUrl getManifestUrl() {
        return mContentUrlSelector.getCurrentContentUrl();
    }

    @Override
    public boolean hasDownloadErrors() {
        return mFragmentsDownloadError > 0l;
    }

    @Override
    public boolean hasUpdatesForContentView() {
        return mFragmentsDownloadCompleted > 0l;
    }

    /**
     * Registers itself with the stream state, which is how onStreamPositionChanged and
     * onStreamStateChanged reach this object.
     */
    @Override
    public void initialize(@Nonnull final ContentSessionContext contentSessionContext,
            @Nonnull final StreamIndex streamIndex,
            @Nonnull final StreamDownloaderState eventObserver,
            @Nonnull final StreamingBitrateSelector bitrateSelector,
            @Nonnull final DownloadEventsListener eventsListener,
            @Nonnull final Heuristics heuristics /* not used in this class */) {
        mContext = contentSessionContext;
        mStreamIndex = streamIndex;
        mStreamState = eventObserver;
        eventObserver.registerObserver(this);
        mBitrateSelector = bitrateSelector;
        mEventsListener = eventsListener;
    }

    /**
     * Reports the new buffer length, clears URL errors, logs, posts onSuccessfulDownload to the
     * executor, then frees the chunk's slot and refills.
     */
    @Override
    public void notifyDownloadSuccess(@Nonnull final SmoothStreamingURI uri, final long downloadHandle) {
        final long bufferDurationInNanos = mStreamState.getDurationAfterPositionInNanos(
                mContext.getState().getPlayPositionInNanos());

        updateBufferSize(bufferDurationInNanos, false);
        /* clear any errors on the current manifest URL */
        mContentUrlSelector.notifyDownloadSuccess(null);
        logFragmentsDownloaded(uri);

        try {
            // Notify the stream state on the executor thread.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mStreamState.onSuccessfulDownload(uri);
                }
            });
        } catch (final RejectedExecutionException e) {
            DLog.logf("Executor was terminated but we are still trying call onSuccessfulDownload. Callback will not be called.");
        }

        mFragmentsDownloadCompleted++;

        // Removal and refill share one lock hold, so no other thread can take the freed slot in
        // between.
        synchronized (mUriRequestMap) {
            mUriRequestMap.remove(uri.getChunkIndex());
            updateActiveRequests();
        }
    }

    @Override
    public void onDownloadProgress(SmoothStreamingURI downloadedURI, long downloadHandle, int numberOfTries,
            DownloadStatistics downloadStatistics, long bytesRead) {
        // Do nothing. The listeners are notified when the download completes or there is a failure.
    }

    /**
     * Records the failure's throughput as a bandwidth sample, reports the buffer length, tells the
     * URL selector and the listener, then cancels every later chunk.
     */
    @Override
    public void onFailure(@Nonnull final SmoothStreamingURI downloadedURI,
            final long downloadHandle,
            @Nonnull final ContentUrl manifestURI,
            @Nonnull final ContentException exception,
            final int numberOfTries,
            @Nonnull final DownloadStatistics downloadStatistics) {
        Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        mFragmentsDownloadError++;
        // Failures contribute throughput rather than bandwidth; the cast to int truncates the
        // value.
        updateBandwidth((int)downloadStatistics.getThroughput());

        final long bufferDurationInNanos = mStreamState.getDurationAfterPositionInNanos(
                mContext.getState().getPlayPositionInNanos());

        updateBufferSize(bufferDurationInNanos, false);
        mContentUrlSelector.notifyDownloadFailure(exception,
                manifestURI,
                numberOfTries,
                downloadedURI.getPresentationTimeInNanos(),
                false,
                null,
                downloadStatistics,
                DownloadType.FRAGMENT);

        DLog.warnf("Download for %s failed with error %s (try number %d)",
                downloadedURI, exception, numberOfTries);

        // Forward the failure to the events listener
        mEventsListener.onDownloadError(manifestURI, downloadedURI, exception, numberOfTries, downloadStatistics.getUnformattedHeaders());

        // Only chunks with a higher index are cancelled; trackers at or before the failed index
        // stay in the map.
        cancelRequestsAfter(downloadedURI);
    }

    /**
     * On a seek the buffer is reported as zero and the selector is put into SEEKING. All in-flight
     * downloads are then cancelled and requests refilled from the new position.
     */
    @Override
    public void onStreamPositionChanged() {
        updateBufferSize(0, true);
        mBitrateSelector.updateStreamState(StreamingState.SEEKING);
        cancelRequestsAfter(/*uri*/ null);
        updateActiveRequests();
    }

    /**
     * Refills only when nothing is in flight; otherwise the next completion drives the refill.
     */
    @Override
    public void onStreamStateChanged() {
        synchronized (mUriRequestMap) {
            if (mUriRequestMap.isEmpty()) {
                updateActiveRequests();
            }
        }
    }

    /**
     * Called when a fragment download completes.
     */
    @Override
    public void onSuccess(final SmoothStreamingURI uri,
                          final long downloadHandle,
                          final ContentUrl manifestUrl,
                          final int numberOfTries,
                          final long downloadCompleteTimeInNanos,
                          final DownloadStatistics downloadStatistics) {
        // The sample is added first, so the average logged inside notifyDownloadSuccess already
        // includes this fragment.
        updateBandwidth((int)downloadStatistics.getBandwidth());
        notifyDownloadSuccess(uri, downloadHandle);

        try {
            // Posted after the onSuccessfulDownload task on the single executor thread, so the
            // stream state hears of the fragment before the listener does.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEventsListener.onFragmentDownloadFinished(
                            manifestUrl,
                            uri,
                            downloadStatistics,
                            numberOfTries);
                }
            });
        } catch (final RejectedExecutionException e) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadFinished. Callback will not be called.");
        }
    }

    @Override
    public void start() {
        // A second start without stop fails with IllegalStateException. Each start builds a new
        // executor and aggregator, so the bandwidth history restarts.
        Preconditions.checkState(mIsRunning.compareAndSet(false, true), "Can't call start() twice in a row!");
        mLogTimer.reset().start();
        mScheduledExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "RetryScheduler")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();

        mBandwidthSampleAggregator = new IntRollingStatisticsAggregator(mBandwidthAverageWindowSize);
        updateActiveRequests();
    }

    @Override
    public void stop() {
        // Cancels every in-flight tracker, then shutdownNow drops queued callbacks; later execute
        // calls are rejected and logged.
        Preconditions.checkState(mIsRunning.compareAndSet(true, false), "Can't call stop() twice in a row!");
        cancelRequestsAfter(/*uri*/ null);
        mScheduledExecutor.shutdownNow();
    }
}
