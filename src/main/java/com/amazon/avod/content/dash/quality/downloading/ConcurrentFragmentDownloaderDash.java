/*
 * Downloads media fragments of a single stream index on behalf of a heuristics engine, acting as
 * that engine's callbacks and reporting each outcome back to it. The engine asks for a fragment
 * through startDownload, which picks a quality, checks the DownloadSynchronizer and the stream
 * state, creates a download tracker and records it in one of two request maps. Tracker results
 * come back through onSuccess, onFailure and onDownloadProgress, which update the buffer size, the
 * URL selector statistics and the events listener, and report progress to the engine, often on a
 * single-thread executor. The expected call order is construct, initialize, start, stop, then
 * dispose. Both request maps are guarded by the mUriRequestMap lock, and the engine is never
 * entered while that lock is held; durations sent to the engine are in hundreds of nanoseconds,
 * and the streamIndex arguments are ignored because each instance serves the one StreamIndex given
 * to initialize.
 */
package com.amazon.avod.content.dash.quality.downloading;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DownloadSynchronizer;
import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsStreamType;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.ConcurrentFragmentDownloader;
import com.amazon.avod.content.smoothstream.downloading.DownloadServiceDownloadTracker;
import com.amazon.avod.content.smoothstream.downloading.DownloadTrackerFactory;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponentSet;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelector;
import com.amazon.avod.content.smoothstream.streamstate.StreamDownloaderState;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.ScheduledExecutorBuilder;
import com.amazon.avod.playback.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * An implementation of {@link ConcurrentFragmentDownloader} to download video and audio fragments
 * concurrently using {@link DownloadServiceDownloadTracker} and the heuristics engine.
 */
@ThreadSafe
public class ConcurrentFragmentDownloaderDash extends ConnectionChangeListener implements
         ConcurrentFragmentDownloader, HeuristicsCallbacks {

    /**
     * Fallback budget returned by availableBufferSize when the device reports no native heap
     * maximum.
     */
    private static final long DEFAULT_AVAILABLE_BUFFER_SIZE = DataUnit.MEGABYTES.toBytes(100f);
    /**
     * Measures the logging interval in logFragmentsDownloaded; it also serves as the lock for
     * mCompletedDownloadsInLogInterval.
     */
    private final Stopwatch mLogTimer = Stopwatch.createUnstarted(Tickers.androidTicker());
    /* This map is synchronized by mUriRequestMap */
    private final Map<SmoothStreamingURI, DownloadServiceDownloadTracker> mInitFragmentRequestMap =
            Maps.newHashMap();
    /**
     * Trackers for in-flight non-init fragment requests, keyed by URI; its monitor also guards
     * mInitFragmentRequestMap, so both maps must only be read or changed inside synchronized
     * (mUriRequestMap).
     */
    private final Map<SmoothStreamingURI, DownloadServiceDownloadTracker> mUriRequestMap = Maps.newHashMap();

    /**
     * Set by start and cleared by stop; the success and failure callbacks return early when it is
     * false, and startDownload reports the stopped code -5.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
    /**
     * Last throughput passed in by the engine through startDownload, converted to bits per second;
     * start resets it to 0 and getBandwidthBps returns it.
     */
    private final AtomicInteger mLastBandwidthSampleBitsPerSecond = new AtomicInteger(0);
    /**
     * One second as 1,000,000,000 nanoseconds, the divisor that turns bytes per second times
     * nanoseconds into bytes in fragmentSize.
     */
    private static long SECOND_IN_NANOSECOND = TimeUnit.SECONDS.toNanos(1L);

    /**
     * Created in start and shut down in stop; single-threaded, so the callbacks queued on it run
     * one at a time in submission order.
     */
    private ScheduledExecutorService mScheduledExecutor;
    /**
     * Guarded by mLogTimer; counts successes since the last progress log line.
     */
    private int mCompletedDownloadsInLogInterval = 0;
    /**
     * Only ever incremented; any value above 0 makes hasUpdatesForContentView return true.
     */
    private long mFragmentsDownloadCompleted = 0L;
    /**
     * Only ever incremented, in onFailure; any value above 0 makes hasDownloadErrors return true.
     */
    private long mFragmentsDownloadError = 0L;

    private ContentSessionContext mContext;
    private DownloadTrackerFactory mHandlerFactory;
    private final ContentUrlSelector mContentUrlSelector;
    private DownloadEventsListener mEventsListener;
    private Heuristics mHeuristics;
    private StreamIndex mStreamIndex;
    private StreamDownloaderState mStreamState;
    private final StreamingBitrateSelectionComponentSet mBitrateSelectionComponentSet;
    private final StreamingBitrateSelectionState mStreamingBitrateSelectionState;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final StreamBehavior mStreamBehavior;
    private final DownloadSynchronizer mDownloadSynchronizer;

    /**
     * Lower bound on tracker timeouts for cache, download and progressive sessions, as applied in
     * the private startDownload.
     */
    private final long mFixedBitrateDownloadTimeoutInNanos;
    /**
     * How long stop waits for the executor to terminate.
     */
    private final long mShutDownTimeoutMillis;

    private final DeviceResources mDeviceResources;
    /**
     * Memory kept back from availableBufferSize, from the config value in megabytes.
     */
    private final long mReservedMemoryInBytes;

    private final NetworkConnectionManager mNetworkConnectionManager;
    /** Whether the heuristics engine is paused because the network access was lost */
    private boolean mHeuristicsPaused;

    /**
     * Constructs a new DASH concurrent fragment downloader.
     * @param handlerFactory the {@link DownloadTrackerFactory} used for creating download trackers
     * @param contentUrlSelector The selector to store stats about the downloads happening in this
     *            downloader
     * @param config the playback config
     */
    public ConcurrentFragmentDownloaderDash(final DownloadTrackerFactory handlerFactory,
                                            final ContentUrlSelector contentUrlSelector,
                                            final SmoothStreamingPlaybackConfig config,
                                            final StreamingBitrateSelectionComponentSet bitrateSelectionComponentSet,
                                            final ContentManagementEventBus eventBus,
                                            final StreamBehavior streamBehavior,
                                            final DownloadSynchronizer downloadSynchronizer) {
        // Supplies a fresh bitrate selection state and the shared DeviceResources and
        // NetworkConnectionManager instances to the package-level constructor.
        this(handlerFactory, contentUrlSelector, config, bitrateSelectionComponentSet, new StreamingBitrateSelectionState(), eventBus, streamBehavior, downloadSynchronizer, DeviceResources.getInstance(), NetworkConnectionManager.getInstance());
    }

    @VisibleForTesting
    ConcurrentFragmentDownloaderDash(final DownloadTrackerFactory handlerFactory,
            final ContentUrlSelector contentUrlSelector,
            final SmoothStreamingPlaybackConfig config,
            final StreamingBitrateSelectionComponentSet bitrateSelectionComponentSet,
            final StreamingBitrateSelectionState streamingBitrateSelectionState,
            final ContentManagementEventBus eventBus,
            final StreamBehavior streamBehavior,
            final DownloadSynchronizer downloadSynchronizer,
            final DeviceResources deviceResources,
            @Nonnull final NetworkConnectionManager networkConnectionManager) {
        mHandlerFactory = handlerFactory;
        mContentUrlSelector = contentUrlSelector;
        mBitrateSelectionComponentSet = bitrateSelectionComponentSet;
        mStreamingBitrateSelectionState = streamingBitrateSelectionState;
        mConfig = config;
        mStreamBehavior = streamBehavior;
        mDownloadSynchronizer = downloadSynchronizer;
        // Both timeouts are converted from the config TimeSpan values once here, to nanoseconds
        // and milliseconds respectively.
        mFixedBitrateDownloadTimeoutInNanos = config.getDashFixedBitrateDownloadTimeout().getTotalNanoSeconds();
        mShutDownTimeoutMillis = config.getStopDashDownloaderTimeout().getTotalMilliseconds();

        mDeviceResources = deviceResources;
        // For example a config value of 64 gives the byte count of 64 megabytes, which
        // availableBufferSize subtracts from the available native heap.
        mReservedMemoryInBytes = DataUnit.MEGABYTES.toBytes(mConfig.getMemstoreReservedMemoryInMegaBytes());
        // The only argument checked for null; a null manager fails construction at once instead of
        // failing later in initialize or dispose.
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    /**
     * Returns bytes. With a positive heap maximum, 300 MB available and 64 MB reserved give 236
     * MB, and 50 MB available gives 0 because of the max; with a maximum of 0 or less it returns
     * the 100 MB default.
     */
    @Override
    public long availableBufferSize(final int streamIndex) {
        // If we have the total heap size available, then we take the Heap Allocated and Limit,
        // reserve the MemStore portion and give the rest to Heuristics.
        // If we don't, we fallback to a predefined default.
        return mDeviceResources.getNativeHeapMaxSizeInBytes() > 0 ?
                Math.max(mDeviceResources.getNativeHeapAvailableSizeInBytes() - mReservedMemoryInBytes, 0) : DEFAULT_AVAILABLE_BUFFER_SIZE;
    }

    @Override
    public int averageBandwidthBps() {
        // Needs initialize to have set mContext.
        return mContext.getBandwidthStats().getAvgBandwidthBps();
    }

    @Override
    public long bufferedDuration(final int streamIndex) {
        // mStreamState.getDurationAfterPositionInNanos handles streams individually
        final long position = mContext.getState().getPlayPositionInNanos();
        // Converts nanoseconds to the hundreds of nanoseconds the engine uses, so 5 seconds
        // buffered (5,000,000,000 ns) returns 50,000,000.
        return mStreamState.getDurationAfterPositionInNanos(position) / 100;
    }

    @Override
    public boolean cancelDownload(final int streamIndex, final int fragmentIndex, final long downloadHandle) {
        // Only mUriRequestMap is searched, so an in-flight init fragment is never cancelled
        // through this method.
        Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> currentRunningDownload = null;
        synchronized (mUriRequestMap) {
            // Based on the download handle and not the parameters (stream and fragment index)
            // because the position might have already moved on between when the cancel request is
            // made and when the current method is called.
            for (final Iterator<Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker>> iterator =
                    mUriRequestMap.entrySet().iterator(); iterator.hasNext();) {
                final Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> entry = iterator.next();
                if (downloadHandle == entry.getValue().getDownloadHandle()) {
                    currentRunningDownload = entry;
                    break;
                }
            }
            // The entry is removed while the lock is still held, so a later startDownload for the
            // same URI no longer sees it as downloading.
            if (currentRunningDownload != null) {
                mUriRequestMap.remove(currentRunningDownload.getKey());
            }
        }

        // Returns true both when a tracker was found and queued for cancelling and when no request
        // has this handle; false only when the executor rejects the task.
        if (currentRunningDownload != null) {
            final DownloadServiceDownloadTracker finalTrackerToBeCancelled = currentRunningDownload.getValue();
            final SmoothStreamingURI finalUriToBeCancelled = currentRunningDownload.getKey();
            try {
                // The cancel and the failure reports run on the executor rather than in the
                // caller's thread, outside the map lock.
                mScheduledExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        finalTrackerToBeCancelled.cancel();

                        //Report the cancellation failure
                        final ContentUrl contentUrl = mContentUrlSelector.getCurrentContentUrl();
                        final ContentException contentException = new ContentException("Heuristics cancellation");

                        // The cancellation is reported as a fragment failure with zero attempts
                        // and no statistics, against whatever content URL is current when the task
                        // runs.
                        mContentUrlSelector.notifyDownloadFailure(contentException,
                                contentUrl,
                                0,
                                finalUriToBeCancelled.getPresentationTimeInNanos(),
                                false,
                                null,
                                null,
                                DownloadType.FRAGMENT);
                        mEventsListener.onDownloadError(
                                contentUrl,
                                finalUriToBeCancelled,
                                contentException,
                                0,
                                null);
                    }
                });
            } catch (final RejectedExecutionException re) {
                // This can happen if the executor has been stopped but we try to call cancel on some
                // running download.
                DLog.warnf("Cannot cancel download request for uri %s because mScheduledExecutor "
                        + "rejected", currentRunningDownload.getKey());
                return false;
            }
        }
        return true;
    }

    @Override
    public int consumptionHead(final int sgsIndex) {
        // Reads the consumption head for the given index from the session state, unlike the
        // methods that ignore their index argument.
        return mContext.getState().getConsumptionHead(sgsIndex);
    }

    @Override
    public void dispose() {
        // Runs on every call, so the network listener is unregistered even on a repeated dispose.
        mNetworkConnectionManager.unregisterListener(this);
        // Nulling the factory marks the downloader as disposed; a second call only logs a warning,
        // and a later private startDownload would fail on the null factory.
        if (mHandlerFactory != null) {
            mHandlerFactory.dispose();
            mHandlerFactory = null;
        } else {
            DLog.warnf("dispose() is called more than once!");
        }
    }

    @Override
    public int fragmentBitrate(final int streamIndex, final int fragmentIndex,
                               final int qualityIndex) {
        // Returns bits per second of the quality level chosen by index within the fragment.
        return mStreamIndex.getQualityLevel(fragmentIndex, qualityIndex).getBitrate();
    }

    @Override
    public int fragmentCount(final int streamIndex) {
        // Chunk count of the single stream this instance serves.
        return mStreamIndex.getNumChunks();
    }

    @Override
    public long fragmentDurationTime(final int streamIndex, final int fragmentIndex) {
        // For example a 2 second chunk of 2,000,000,000 ns returns 20,000,000.
        return mStreamIndex.getChunkDurationInNanos(fragmentIndex) / 100; // we need the duration in hundreds of nanos
    }

    @Override
    public int fragmentQualityCount(final int streamIndex, final int fragmentIndex) {
        // Counts the quality levels the stream index returns for this fragment.
        return mStreamIndex.getSortedQualityLevels(fragmentIndex).length;
    }

    @Override
    public long fragmentSize(final int streamIndex, final int fragmentIndex,
            final int qualityIndex) {
        // Estimates the size from the nominal bitrate and duration instead of a measured value.
        final int bitrate = mStreamIndex.getQualityLevel(fragmentIndex, qualityIndex).getBitrate();
        final long durationInNanos = mStreamIndex.getChunkDurationInNanos(fragmentIndex);

        // Example: 2,000,000 bits/s becomes 250,000 bytes/s, times a 2,000,000,000 ns chunk,
        // divided by 1,000,000,000, gives 500,000 bytes; multiplying before dividing keeps
        // sub-second durations from truncating to 0.
        final long bytes =
                DataUnit.BITS.toBytes(bitrate) * durationInNanos / SECOND_IN_NANOSECOND; // (bytes/s) * ns / ns/s = bytes
        return bytes;
    }

    @Override
    public long fragmentStartTime(final int streamIndex, final int fragmentIndex) {
        // A chunk starting at 10 s (10,000,000,000 ns) returns 100,000,000.
        return mStreamIndex.getChunkTimeInNanos(fragmentIndex) / 100; // ns/100 = 100ns
    }

    @Override
    public int getBandwidthBps() {
        // 0 until the first startDownload after start supplies a sample.
        return mLastBandwidthSampleBitsPerSecond.get();
    }

    @Override
    public FragmentDownloadParameters getDownloadParameters(final SmoothStreamingURI uri,
                                                            final int qualityIndex,
                                                            final long timeoutInNanos) {
        // Builds the parameters from the URI and timeout only; the request notification is queued
        // on the executor and, if the executor is already shut down, is dropped while the
        // parameters are still returned.
        final FragmentDownloadParameters fragmentDownloadParameters =
                new FragmentDownloadParameters(uri, timeoutInNanos);
        try {
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEventsListener.onFragmentDownloadRequested(uri);
                }
            });
        } catch (final RejectedExecutionException re) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadRequested. Callback will not be called.");
        }
        return fragmentDownloadParameters;
    }

    @Override
    public ContentUrl getManifestUrl() {
        // Delegates to the URL selector, so the answer follows any change of current URL made
        // there.
        return mContentUrlSelector.getCurrentContentUrl();
    }

    @Override
    public boolean hasDownloadErrors() {
        // Plain field read without synchronization, so a count raised on another thread may not be
        // seen at once.
        return mFragmentsDownloadError > 0;
    }

    @Override
    public boolean hasUpdatesForContentView() {
        // True once any success, including an already-existing fragment, has passed through
        // notifyDownloadSuccess.
        return mFragmentsDownloadCompleted > 0;
    }

    @Override
    public int highestQualityObtained(final int streamIndex, final int fragmentIndex) {
        // The stream state keeps track of the highest bitrate obtained for each fragment.
        final SmoothStreamingURI uri = new SmoothStreamingURI(mStreamIndex, fragmentIndex);
        // The URI is built from the stream and fragment index only, and the value returned is a
        // bitrate from the stream state, not an index into the quality list.
        return mStreamState.getHighestObtainedQualityBitrate(uri);
    }

    @Override
    public void initialize(final ContentSessionContext context,
                           final StreamIndex streamIndex,
                           final StreamDownloaderState streamState,
                           final StreamingBitrateSelector bitrateSelector,
                           final DownloadEventsListener eventsListener,
                           final Heuristics heuristics) {
        // Must run before start, which already calls into mHeuristics, and before any download
        // callback, since they all read these fields.
        mContext = context;
        mStreamIndex = streamIndex;
        mStreamState = streamState;
        // Registering as observer lets the stream state call back into this object when its state
        // or position changes.
        mStreamState.registerObserver(this);
        mEventsListener = eventsListener;
        mHeuristics = heuristics;
        // Make sure the bitrate selection components are initialized before using them from
        // other threads
        mBitrateSelectionComponentSet.initialize(mContext);
        // Reset here so a new session begins unpaused before network change callbacks start
        // arriving.
        mHeuristicsPaused = false;
        mNetworkConnectionManager.registerListener(this);
    }

    /**
     * @return The playhead buffer size, in millisecond.
     */
    @Override
    public long maxAvailableBufferDuration(final int streamIndex) {
        // Returns milliseconds, not the hundreds of nanoseconds other duration methods return; a
        // negative index throws IllegalArgumentException.
        Preconditions.checkArgument(streamIndex >= 0, "streamIndex");
        // Before initialize there is no context, so the buffer limit is 0.
        if (mContext != null) {
            if (mContext.getSpecification().isLiveStream()) {
                // Live streams take the future buffer length from the session state, for example
                // 30 seconds gives 30,000 ms.
                final TimeSpan futureBuffer = TimeSpan.fromSeconds(mContext.getState().getLiveStreamingFutureBufferSeconds());
                DLog.devf("maxAvailableBufferDuration as %d", futureBuffer.getTotalMilliseconds());
                return futureBuffer.getTotalMilliseconds();
            } else {
                // Non-live streams take the length from the config, which receives the heuristics
                // instance as input.
                final TimeSpan futureBufferSeconds =
                    TimeSpan.fromSeconds(mConfig.getStreamingFutureBufferSizeSeconds(mHeuristics));
                 DLog.devf("maxAvailableBufferDuration as %d", futureBufferSeconds.getTotalMilliseconds());
                return futureBufferSeconds.getTotalMilliseconds();
            }
        } else {
            // Reached only when initialize has not run yet.
            return 0;
        }
    }

    @Override
    public int missingFragment(final int streamIndex, final int missingIndex) {
        Preconditions.checkArgument(streamIndex >= 0, "streamIndex");
        Preconditions.checkArgument(missingIndex >= 0, "missingIndex");
        // Returns the chunk index of the missingIndex-th not-yet-downloaded fragment after the
        // next request, or -1 when there is none.
        SmoothStreamingURI candidate = mStreamState.getLatestExistingUri();
        // On live streams, once the newest stored fragment is the last one that can be downloaded,
        // nothing is missing.
        if (candidate != null && mContext.getSpecification().isLiveStream() && mStreamIndex.isLastDownloadableChunk(candidate.getChunkIndex())) {
            return -1; // the last downloadable live fragment already exists
        }

        // Check if we have a hole on the download position and announce it
        candidate = mStreamState.getNextRequest();
        // Offset counts how many not-yet-downloaded fragments still need to be skipped; with
        // missingIndex 0 the next request itself is returned without the checks in the loop.
        int offset = missingIndex;
        if (candidate != null) {
            // Trace with missingIndex 2 and next request chunk 10: chunk 11 is downloaded and is
            // skipped, 12 lowers the offset to 1, 13 lowers it to 0, so 13 is returned.
            while (offset > 0) {
                if (mStreamIndex.isLastDownloadableChunk(candidate.getChunkIndex())) {
                    return -1;
                }
                candidate = candidate.getNextURI();
                // A missing next URI or one the stream state would not download ends the search
                // with -1.
                if (candidate != null && mStreamState.shouldDownloadUri(candidate)) {
                    if (!mStreamState.isUriDownloaded(candidate)) {
                        offset--;
                    }
                } else {
                    return -1;
                }
            }
            // The window check applies only to the chunk finally chosen, not to those skipped on
            // the way.
            if (mContext.getSpecification().isLiveStream() && mStreamIndex.getType() == StreamType.SUBTITLES) {
                // Live subtitle fragments outside of the window are not requested
                if (mStreamIndex.isOutOfWindow(candidate.getChunkIndex())) {
                    return -1;
                }
            }
            return candidate.getChunkIndex();
        } else if (!mContext.getSpecification().isLiveStream()) {
            mEventsListener.onBufferFilled();
        }
        return -1;
    }

    @Override
    public void notifyDownloadSuccess(final SmoothStreamingURI smoothStreamingURI,
                                      final long downloadHandle) {
        // Handles fragments that already exist, for example from a cache, so it reports status
        // Existing with empty statistics.
        if (!mIsRunning.get()) {
            DLog.logf("This downloader was already stopped. Not notifying a DownloadSuccess.");
            return;
        }
        final DownloadStatistics stats = DownloadStatistics.newBuilder().build();
        notifyDownloadSuccess(smoothStreamingURI, downloadHandle, stats, DownloadStatus.Existing);

        // Make sure the init fragment of this fragment is downloaded as well.
        if (mStreamIndex.requiresInitFragments()) {
            // The init fragment is requested with an unlimited timeout; if it is already
            // downloaded or downloading, the private startDownload returns an error code that is
            // ignored here.
            startDownload(smoothStreamingURI.getInitFragmentUri(), Long.MAX_VALUE);
        }
    }

    /**
     *
     * @param smoothStreamingURI Uri of the fragment
     * @param downloadHandle Download handle of the fragment
     * @param downloadStatistics DownloadStatistics
     * @param status The download status reported to the heuristics engine, e.g. whether the
     *            fragment already existed or was downloaded in the current session
     */
    @VisibleForTesting
    void notifyDownloadSuccess(final SmoothStreamingURI smoothStreamingURI,
                                      final long downloadHandle,
                                      final DownloadStatistics downloadStatistics,
                                      final DownloadStatus status) {

        // The buffer update and the counters run in the caller's thread; the stream state, map and
        // engine updates are queued on the executor below.
        final long position = mContext.getState().getPlayPositionInNanos();
        // mStreamState.getDurationAfterPositionInNanos handles streams individually
        updateBufferSize(mStreamState.getDurationAfterPositionInNanos(position), false);

        // Only audio and video downloads feed the URL selector's statistics.
        if (smoothStreamingURI.isAudio() || smoothStreamingURI.isVideo()) {
            // only report audio and video downloads to the selector- thumbnails and subtitles are
            // not tracked
            mContentUrlSelector.notifyDownloadSuccess(downloadStatistics);
        }
        logFragmentsDownloaded(smoothStreamingURI);
        ++mFragmentsDownloadCompleted;

        try {
            // Queued work runs in order on the single executor thread, so the stream state learns
            // of the fragment before the engine is told.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mStreamState.onSuccessfulDownload(smoothStreamingURI);
                    // Init fragments live in the separate map; the remove on mUriRequestMap is a
                    // no-op for them, and the keys must compare equal to the URIs stored by
                    // startDownload.
                    synchronized(mUriRequestMap) {
                        if (smoothStreamingURI.isInitFragment()) {
                            mInitFragmentRequestMap.remove(smoothStreamingURI);
                        }
                        mUriRequestMap.remove(smoothStreamingURI);
                    }

                    mDownloadSynchronizer.onFragmentDownloaded(smoothStreamingURI);

                    // The engine may call back into startDownload or cancelDownload, which take
                    // the mUriRequestMap lock, so entering it while holding the lock is forbidden.
                    Preconditions.checkState(!Thread.holdsLock(mUriRequestMap),
                            "Don't call while holding locks - will cause deadlock!");
                    try {
                        // Latency goes from nanoseconds to hundreds of nanoseconds, bytes are
                        // narrowed to int, and -1 marks the total size as not reported for a
                        // finished download.
                        mHeuristics.reportDownloadProgress(mStreamIndex.getIndex(),
                                smoothStreamingURI.getChunkIndex(),
                                downloadHandle,
                                downloadStatistics.getLatencyInNanos() / 100L,
                                (int)downloadStatistics.getBytesProcessed(),
                                status,
                                -1L);
                    } catch (final ContentException e) {
                        DLog.exceptionf(e, "Reporting download progress to the heuristics engine failed");
                    }
                }
            });
        } catch (final RejectedExecutionException re) {
            // After stop has shut down the executor the completion is still counted and logged
            // above, but the stream state and maps are not updated.
            DLog.logf("Executor was terminated but we are still trying call onSuccessfulDownload. Callback will not be called.");
        }
    }

    @Override
    public void onConnectionChange(final DetailedNetworkInfo previousNetworkInfo, final DetailedNetworkInfo currentNetworkInfo) {
        try {
            DLog.logf("dataconn. onConnectionChange %s to %s", previousNetworkInfo, currentNetworkInfo);
    
            // The paused flag makes pause and resume happen once per change of access, so repeated
            // events with the same access do not call the engine again.
            if (currentNetworkInfo.hasFullNetworkAccess()) {
                if (mHeuristicsPaused) {
                    DLog.logf("dataconn. resume heuristics");
                    mHeuristicsPaused = false;
                    mHeuristics.resume();
                }
            } else {
                if (!mHeuristicsPaused) {
                    DLog.logf("dataconn. pause heuristics"); 
                    mHeuristicsPaused = true;
                    mHeuristics.pause();
                }
            }
        } catch (final ContentException ce) {
            // A failing pause or resume is logged only, and the flag keeps its new value even
            // though the engine call failed.
            DLog.errorf("heuristics operations resulted in content exception %s", ce.getMessage()); 
        }
    }

    @Override
    public void onDownloadProgress(final SmoothStreamingURI smoothStreamingURI,
                                   final long downloadHandle,
                                   final int numberOfTries,
                                   final DownloadStatistics downloadStatistics,
                                   final long totalSize) {

        // Progress is reported in the caller's thread, so the caller must not hold the map lock.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap),
            "Don't call while holding locks - will cause deadlock!");
        try {
            // Ratio is bytes processed over total size; a total size of 0 gives infinity or NaN in
            // this debug line only.
            DLog.devf("%s: fragment# %d BytesProcessed %d Size %d ratioCompleted %f",
                    smoothStreamingURI.isAudio() ? "Audio" : "Video",
                    smoothStreamingURI.getChunkIndex(),
                    downloadStatistics.getBytesProcessed(),
                    totalSize,
                    (float) downloadStatistics.getBytesProcessed() / totalSize);

            // Reported as PartSuccess together with the expected total size, unlike the -1 sent
            // when a download finishes or fails.
            mHeuristics.reportDownloadProgress(mStreamIndex.getIndex(),
                    smoothStreamingURI.getChunkIndex(),
                    downloadHandle,
                    downloadStatistics.getLatencyInNanos() / 100L,
                    (int) downloadStatistics.getBytesProcessed(),
                    DownloadStatus.PartSuccess,
                    totalSize);

        } catch (final ContentException e) {
            DLog.exceptionf(e, "Reporting download progress to the heuristics engine failed");
        }
    }

    @Override
    public void onFailure(final SmoothStreamingURI smoothStreamingURI,
                          final long downloadHandle,
                          final ContentUrl contentUrl,
                          final ContentException error,
                          final int numberAttempts,
                          @Nonnull final DownloadStatistics downloadStatistics) {
        if (!mIsRunning.get()) {
            DLog.logf("This downloader was already stopped. Not notifying a DownloadFailure.");
            return;
        }
        // fail fast if any of these parameters are null
        Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");

        // Counted before any other work, so hasDownloadErrors turns true even if later steps
        // throw.
        ++mFragmentsDownloadError;
        final long position = mContext.getState().getPlayPositionInNanos();
        // mStreamState.getDurationAfterPositionInNanos handles streams individually
        updateBufferSize(mStreamState.getDurationAfterPositionInNanos(position), false);

        if (smoothStreamingURI.isAudio() || smoothStreamingURI.isVideo()) {
            // only report audio and video errors to the selector - not worrying about thumbnails and subtitles for now
            mContentUrlSelector.notifyDownloadFailure(error,
                    contentUrl,
                    numberAttempts,
                    smoothStreamingURI.getPresentationTimeInNanos(),
                    false,
                    null,
                    downloadStatistics,
                    DownloadType.FRAGMENT);

        }

        // A live 404 from the CDN means the fragment was requested too early, so the front margin
        // is raised before the next request.
        if (mContext.getSpecification().isLiveStream() && error.getErrorCode() == ContentException.ContentError.CDN_ERROR && error.getStatusCode() == 404) {
            // We tried to download a live fragment that wasn't found, increase the front margin
            mContext.getState().getLiveDynamicFrontMargin().onFragmentNotFound();
            DLog.warnf("Increase live front margin: %s ns", mContext.getState().getLiveDynamicFrontMargin().getCurrentFrontMarginNanos());
        }

        DLog.warnf("Download for %s failed with error %s (try number %d)", smoothStreamingURI, error, numberAttempts);

        // Forwards the raw response headers from the statistics along with the error.
        mEventsListener.onDownloadError(contentUrl, smoothStreamingURI, error, numberAttempts,
                downloadStatistics.getUnformattedHeaders());

        // Clean up the failed request
        DownloadServiceDownloadTracker downloader = null;
        // The map is chosen by init flag, so a failed init fragment is removed from
        // mInitFragmentRequestMap and a normal one from mUriRequestMap.
        synchronized (mUriRequestMap) {
            if (smoothStreamingURI.isInitFragment()) {
                downloader = mInitFragmentRequestMap.remove(smoothStreamingURI);
            } else {
                downloader = mUriRequestMap.remove(smoothStreamingURI);
            }
        }

        // The tracker is cancelled outside the lock; it is null if the request was already
        // removed, for example by a cancel or a seek.
        if (null != downloader) {
            downloader.cancel();
        }

        // The engine is told last, after the map entry is gone, so a retry it starts at once is
        // not rejected as already downloading.
        notifyDownloadFailure(smoothStreamingURI.getChunkIndex(), downloadHandle, DownloadStatus.Failed);
    }

    private void notifyDownloadFailure(final int fragmentIndex,
                                              final long downloadHandle,
                                              final DownloadStatus status) {
        // Reports a zero-byte, zero-latency result with the given status; used for Failed from
        // onFailure and for Cancelled from cancelRequestsAfter.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap),
            "Don't call while holding locks - will cause deadlock!");
        try {
            mHeuristics.reportDownloadProgress(mStreamIndex.getIndex(),
                    fragmentIndex,
                    downloadHandle,
                    0L,
                    0,
                    status,
                    -1L);
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Reporting download progress to the heuristics engine failed");
        }
    }

    /**
     * After a seek the old buffer no longer applies, so an empty buffer is reported with the
     * concurrency check enabled.
     */
    @Override
    public void onStreamPositionChanged() {
        // Report an empty buffer after the position change
        updateBufferSize(0, true);

        // We should cancel the downloads before the seek and call the heuristics back
        cancelRequestsAfter(null);
        // The synchronizer is told the new play position only after all running non-init requests
        // are cancelled and reported.
        mDownloadSynchronizer.onSeeked(mContext.getState().getPlayPositionInNanos());
    }

    @Override
    public void onStreamStateChanged() {
        // Notify the heuristics engine that the buffer state changed.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap),
            "Don't call while holding locks - will cause deadlock!");
        try {
            // A failing engine call is logged and swallowed so the stream state caller is not
            // affected.
            mHeuristics.bufferStateChanged();
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Failed to notify the engine about the state change");
        }
    }

    @Override
    public void onSuccess(final SmoothStreamingURI smoothStreamingURI,
                          final long downloadHandle,
                          final ContentUrl manifestUrl,
                          final int numberAttempts,
                          final long size,
                          final DownloadStatistics downloadStatistics) {
        if (!mIsRunning.get()) {
            DLog.logf("This downloader was already stopped. Not notifying a DownloadSuccess.");
            return;
        }
        // Success status and real statistics go to the engine, unlike the Existing path of the
        // public notifyDownloadSuccess.
        notifyDownloadSuccess(smoothStreamingURI, downloadHandle, downloadStatistics, DownloadStatus.Success);

        try {
            // Queued after the work queued by notifyDownloadSuccess, so the listener hears of the
            // finished fragment after the stream state has recorded it.
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEventsListener.onFragmentDownloadFinished(
                            manifestUrl, smoothStreamingURI, downloadStatistics, numberAttempts);
                }
            });
        } catch (final RejectedExecutionException re) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadFinished. Callback will not be called.");
        }
    }

    @Override
    public void start() {
        mLogTimer.reset().start();
        // A one-thread executor runs every queued callback and is handed to each tracker, so
        // tracker work shares this thread.
        mScheduledExecutor =
                ScheduledExecutorBuilder.newBuilderFor(this, "RetryScheduler")
                        .withFixedThreadPoolSize(1)
                        .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                        .build();
        // The flag is set before the engine is poked, so download requests it issues in response
        // are not rejected as stopped.
        final boolean success = mIsRunning.compareAndSet(false, true);
        // Bandwidth is reported through startDownload, reset on start
        mLastBandwidthSampleBitsPerSecond.set(0);

        try {
            // Tells the engine the buffer state changed, so it can begin requesting fragments.
            mHeuristics.bufferStateChanged();
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Failed to notify the engine about the state change");
        }

        // The state check comes after the executor and engine setup, so a second start still does
        // that work before it throws IllegalStateException.
        Preconditions.checkState(success, "Can't call start() twice in a row!");
    }

    @Override
    public long startDownload(final int streamIndex,
                              final int fragmentIndex,
                              final int qualityIndex,
                              final long timeoutHns,
                              final long observedBandwidthBytesPerSecond,
                              final FragmentType fragmentType) {
        // Let's start to download the requested fragment
        DLog.devf("Attempting to startDownload streamIndex %d fragmentIndex %d qualityIndex %d "
                +
                "timeoutInHundredsOfNanos %d observedBandwidthBytesPerSecond %d FragmentType %s",
                streamIndex,
                fragmentIndex,
                qualityIndex,
                timeoutHns,
                observedBandwidthBytesPerSecond,
                fragmentType);

        // Negative returns are error codes for the engine: -5 stopped, -2 internal error, -3
        // already downloaded, -4 already downloading; any other value is a tracker download
        // handle.
        if (!mIsRunning.get()) {
            // Notify the engine that the downloader is stopped.
            DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_CALLBACK_STOPPED");
            return -5L;
        }

        QualityLevel selectedQualityLevel;
        // The selection state is one shared mutable object, so setting it and selecting from it
        // must happen under its lock.
        synchronized (mStreamingBitrateSelectionState) {
            mStreamingBitrateSelectionState.set(mStreamIndex, fragmentIndex, fragmentType);
            // The selection components may replace the quality the engine asked for; the URI is
            // built from whatever they return.
            selectedQualityLevel = mBitrateSelectionComponentSet.selectQuality(
                    mStreamingBitrateSelectionState,
                    mStreamIndex.getQualityLevel(fragmentIndex, qualityIndex));
        }

        final SmoothStreamingURI uri = new SmoothStreamingURI(mStreamIndex, selectedQualityLevel,
                fragmentIndex, false, fragmentType);

        // The bandwidth sample is the throughput observed by the heuristics engine.
        mLastBandwidthSampleBitsPerSecond.set(
                (int) DataUnit.BYTES.toBits(observedBandwidthBytesPerSecond));

        // The synchronizer can veto the fragment, and that is reported with the same -2 code as a
        // stream state refusal.
        if (!mDownloadSynchronizer.shouldDownload(uri)) {
            DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_INTERNAL_ERROR");
            return -2L;
        }

        if (mStreamIndex.requiresInitFragments()) {
            // The init fragment is requested first with an unlimited timeout and its result is
            // ignored; if it is already present or in flight that call simply returns an error
            // code.
            startDownload(uri.getInitFragmentUri(), Long.MAX_VALUE);
        }
        // The engine's timeout is in hundreds of nanoseconds, so 20,000,000 becomes 2,000,000,000
        // ns, or 2 seconds.
        return startDownload(uri, timeoutHns * 100L);
    }

    private long startDownload(final SmoothStreamingURI uri, final long timeoutInNanos) {
        DLog.devf("Attempting to start download of uri %s", uri);
        // This check runs before the lock, so only the running, downloaded and in-flight checks
        // below are atomic with the map update.
        if (!mStreamState.shouldDownloadUri(uri)) {
            DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_INTERNAL_ERROR");
            return -2L;
        }

        synchronized (mUriRequestMap) {
            // Checked again under the lock because stop may have run since the public method's
            // check.
            if (!mIsRunning.get()) {
                DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_CALLBACK_STOPPED");
                return -5L;
            }

            // Returns -3 for a downloaded fragment unless its type is UPGRADE, which lets a better
            // quality replace it.
            if (mStreamState.isUriDownloaded(uri)) {
                // An already downloaded fragment is only downloaded again as an upgrade.
                if (uri.getFragmentType() != FragmentType.UPGRADE) {
                    DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADED");
                    return -3L;
                }
            }

            // isCurrentlyDownloading re-enters the same monitor, which Java allows because the
            // lock is reentrant.
            if (isCurrentlyDownloading(uri)) {
                // If the heuristics engine called on us to download a fragment that's already
                // downloading then no-op.
                DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADING");
                return -4L;
            }

            long downloadTimeoutInNanos = timeoutInNanos;
            // For cache, download and progressive sessions the timeout is raised to the fixed
            // floor, so a requested 2 s with a 60 s floor gives 60 s, while a requested 90 s stays
            // 90 s.
            if (mContext.getSessionType() == ContentSessionType.CONTENT_CACHE ||
                    mContext.getSessionType() == ContentSessionType.DOWNLOAD ||
                    mContext.getSessionType() == ContentSessionType.PROGRESSIVE_PLAYBACK) {
                downloadTimeoutInNanos =
                    Math.max(mFixedBitrateDownloadTimeoutInNanos, downloadTimeoutInNanos);
            }

            // The tracker gets this object as its result callback and the shared executor to run
            // on.
            final DownloadServiceDownloadTracker tracker =
                mHandlerFactory.newDownloadTracker(mContext, this, mScheduledExecutor,
                    downloadTimeoutInNanos);

            // The tracker is stored before download starts, so a second request for the same URI
            // or a cancel sees it at once.
            if (uri.isInitFragment()) {
                mInitFragmentRequestMap.put(uri, tracker);
            } else {
                mUriRequestMap.put(uri, tracker);
            }

            DLog.devf("Requesting uri %s", uri);
            final ContentSessionType sessionTypeForRequestHeaders =
                mContext.getEffectiveSessionType();
            // Compression is turned off only for CONTENT_CACHE and LIVE_CACHE, judged by the
            // effective session type rather than the raw one used for the timeout.
            final boolean shouldPerformGzipCompression =
                    sessionTypeForRequestHeaders != ContentSessionType.CONTENT_CACHE &&
                    sessionTypeForRequestHeaders != ContentSessionType.LIVE_CACHE;

            tracker.download(uri, shouldPerformGzipCompression);
            // The handle is what the engine later passes to cancelDownload and receives back in
            // progress reports.
            return tracker.getDownloadHandle();
        }
    }

    /**
     * Notifies the heuristics engine about the buffer state change and reports the new buffer
     * size to the events listener.
     */
    private void updateBufferSize(final long durationInNanos, final boolean checkConcurrency) {
        // The engine is told first, then the listener; checkConcurrency is passed straight to the
        // listener.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap),
            "Don't call while holding locks - will cause deadlock!");
        try {
            mHeuristics.bufferStateChanged();
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Failed to notify the engine about the state change");
        }
        final long durationAfterPositionInNanos = durationInNanos;

        mEventsListener.onBufferSizeChange(durationAfterPositionInNanos, mStreamIndex, checkConcurrency);
    }

    @Override
    public void stop() {
        // Clearing the flag first makes callbacks arriving during shutdown return early; a second
        // stop throws IllegalStateException before doing anything.
        Preconditions.checkState(mIsRunning.compareAndSet(true, false),
                                 "Can't call stop() twice in a row!");
        // Non-init requests are cancelled and reported to the engine as Cancelled.
        cancelRequestsAfter(null); // Cancels all requests except the init fragments

        // Cancel requests for init fragments separately.
        final List<DownloadServiceDownloadTracker> requestsToBeAborted = Lists.newArrayListWithCapacity(mInitFragmentRequestMap.size());
        synchronized (mUriRequestMap) {
            requestsToBeAborted.addAll(mInitFragmentRequestMap.values());
            mInitFragmentRequestMap.clear();
        }

        for (final DownloadServiceDownloadTracker tracker : requestsToBeAborted) {
            tracker.cancel();
        }

        // shutdownNow drops queued callbacks that have not yet run, such as pending success
        // notifications.
        mScheduledExecutor.shutdownNow();
        try {
            // Waits up to the configured timeout; if the executor does not finish in time, only a
            // warning is logged and stop returns.
            if (!mScheduledExecutor.awaitTermination(mShutDownTimeoutMillis, TimeUnit.MILLISECONDS)) {
                DLog.warnf("Couldn't shutdown stream %s in %s milliseconds",
                        mStreamIndex, mShutDownTimeoutMillis);
            }
        } catch (final InterruptedException e) {
            // Restore interrupted state...
            Thread.currentThread().interrupt();
            DLog.warnf("Downloader shutting down is interrupted! %s", e);
        }
    }

    @Override
    public int streamBehavior(final int streamIndex) {
        // Same behavior value for any index, taken from the constructor argument.
        return mStreamBehavior.getValue();
    }

    @Override
    public int streamType(final int streamIndex) {
        // Converts the stream index's type to the engine's numeric stream type.
        return HeuristicsStreamType.fromStreamType(mStreamIndex.getType()).getValue();
    }

    private void cancelRequestsAfter(final SmoothStreamingURI uri) {
        // With a null or init-fragment URI the threshold is Integer.MIN_VALUE, which every chunk
        // index above it passes, so all non-init requests are cancelled; with a chunk 5 URI,
        // chunks 6 and higher are cancelled and 5 and lower kept.
        int offset = Integer.MIN_VALUE;
        if (uri != null && !uri.isInitFragment()) {
            offset = uri.getChunkIndex();
        }

        // The capacity is read outside the lock and is only a sizing hint.
        final List<Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker>>
                requestsToBeAborted = Lists.newArrayListWithCapacity(mUriRequestMap.size());

        synchronized (mUriRequestMap) {
            for (final Iterator<Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker>> iterator =
                    mUriRequestMap.entrySet().iterator(); iterator.hasNext();) {
                final Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> entry = iterator.next();
                // Entries are removed through the iterator so the map can be changed while it is
                // walked.
                if (entry.getKey().getChunkIndex() > offset) {
                    requestsToBeAborted.add(entry);
                    iterator.remove();
                }
            }
        }

        // Cancelling and engine reporting happen after the lock is released, because
        // notifyDownloadFailure must not run under it.
        for (Map.Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> entry : requestsToBeAborted) {
            // Request cancel the necessary downloads.
            entry.getValue().cancel();
            notifyDownloadFailure(entry.getKey().getChunkIndex(), entry.getValue().getDownloadHandle(), DownloadStatus.Cancelled);
        }
    }

    /**
     * The URI's init flag decides which map is checked, so the same fragment as init and as media
     * is tracked separately.
     */
    private boolean isCurrentlyDownloading(final SmoothStreamingURI uri) {
        synchronized(mUriRequestMap) {
            return uri.isInitFragment() ? mInitFragmentRequestMap.containsKey(uri)
                                        : mUriRequestMap.containsKey(uri);
        }
    }

    private void logFragmentsDownloaded(final SmoothStreamingURI uri) {
        // Synchronized on the timer because success callbacks can arrive from several threads.
        synchronized (mLogTimer) {
            ++mCompletedDownloadsInLogInterval;
            final long elapsedSeconds = mLogTimer.elapsed(TimeUnit.SECONDS);
            // Elapsed time is in whole seconds and must exceed the config value, so with a 30
            // second interval the first line appears once 31 seconds have passed.
            if (elapsedSeconds > mConfig.getLogFragmentInfoAfterTime().getTotalSeconds()) {
                DLog.logf("Downloaded %s (%d fragments downloaded in last %d seconds)",
                        uri, mCompletedDownloadsInLogInterval, elapsedSeconds);
                // Restarting the timer and zeroing the count begins a new interval with each log
                // line.
                mLogTimer.reset().start();
                mCompletedDownloadsInLogInterval = 0;
            }
        }
    }
}
