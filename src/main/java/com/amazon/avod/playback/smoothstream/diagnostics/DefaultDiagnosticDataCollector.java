/*
 * Gathers playback diagnostics by subscribing to the playback event transport and a content event
 * bus, turning events into ordered, size-capped sets of data points plus scalar counters and
 * values. The constructor registers on the transport at once. initialize must then supply the
 * content bus and session context before downloaded fragments are recorded, and shutdown
 * unregisters from both and clears everything. Each stored change posts a runnable to a handler,
 * which notifies the registered update listeners; those runnables are tracked so shutdown can
 * cancel them. A seek clears the sets and sets a one-shot time window that filters the next
 * downloaded fragment.
 */
package com.amazon.avod.playback.smoothstream.diagnostics;

import android.os.Handler;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentFpsEvent;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.ManifestRefreshEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.AudioQualityLevel;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.framework.platform.Handlers;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DefaultDiagnosticDataCollector implements DiagnosticDataCollector {
    /**
     * Upper bound for each data point set. addDataPoint removes the lowest-ordered elements beyond
     * it, so at most 500 entries per set survive.
     */
    private static final int DATA_CAPACITY = 500;
    /**
     * Five seconds in nanoseconds. After a seek, the next fragment is skipped if it starts earlier
     * than the seek target minus this margin; that lower bound is clamped at zero.
     */
    private static final long SEEK_MARGIN_IN_NANOSECONDS = TimeUnit.MILLISECONDS.toNanos(5000);

    private int mLastAudioBitrate;
    private int mLastVideoBitrate;

    /**
     * Every add, remove, iteration and clear of this set happens under mListenersLock.
     */
    private final Set<DiagnosticUpdateListener> mDiagnosticUpdateListeners = new HashSet<>();
    /**
     * Shared by listener registration, the notifier runnables, handleFragmentDownloadedEvent and
     * shutdown. Because of this, shutdown cannot clear state while a download is being recorded.
     */
    private final Object mListenersLock = new Object();
    /**
     * Each data point set is ordered by its element type's natural ordering. addDataPoint and
     * clearDataPoints lock on the set itself while changing it, and the getters hand out these
     * live sets.
     */
    private final TreeSet<DiagnosticDataPoint> mDataPoints = new TreeSet<>();
    private final TreeSet<ErrorDataPoint> mErrorDataPoints = new TreeSet<>();
    private final TreeSet<BufferingDataPoint> mBufferingDataPoints = new TreeSet<>();
    private final TreeSet<CdnSwitchedDataPoint> mCdnSwitchedDataPoints = new TreeSet<>();
    private final TreeSet<ManifestRefreshDataPoint> mManifestRefreshDataPoints = new TreeSet<>();
    /**
     * Queue of restart events, oldest first, handed out one at a time by getQueuedPlaybackEvent.
     */
    private final ConcurrentLinkedQueue<PlaybackEvent> mPlaybackEvents = new ConcurrentLinkedQueue<>();
    private final AtomicInteger mBufferingCount = new AtomicInteger(0);
    /**
     * Number of frames dropped by the decoder.
     */
    private final AtomicInteger mDecoderFrameDropCount = new AtomicInteger(0);
    /**
     * Number of frames dropped/skipped by the video renderer.
     */
    private final AtomicInteger mRendererFrameDropCount = new AtomicInteger(0);
    private final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Set by restart events of type 3 or 1 and cleared by playback start events. While it is set,
     * buffer starts are neither recorded nor counted.
     */
    private volatile boolean mIsLiveRestartPending = false;
    private final VideoFragmentQualityCounter mVideoFragmentQualityCounter = new VideoFragmentQualityCounter();
    private ContentSessionContext mContext;
    private EventDispatcher mContentEventBus = null;
    private String mDrmScheme;
    /**
     * Play head from the latest status event; a seek resets it to zero.
     */
    private long mPlayHeadInNanoseconds = 0L;
    private int mVideoQualityCount = 0;
    private int mAudioQualityCount = 0;
    /**
     * Zero means no status event has arrived since construction or the last seek, and in that case
     * both fragment deltas stay zero.
     */
    private long mLastSubmittedVideoToNativeInNanoseconds = 0L;
    private String mRendererScheme;
    /**
     * Presentation time of the most recent non-init downloaded fragment, including skipped ones. A
     * seek uses it to choose the upper filter bound.
     */
    private long mLastDownloadedInNanoseconds = 0L;
    /**
     * Together with mMaxTimeStampInNanoseconds, forms a window that a seek sets and that applies
     * to the next non-init downloaded fragment only. The defaults, 0 and Long.MAX_VALUE, let every
     * fragment through.
     */
    private long mMinTimeStampInNanoseconds = 0L;
    private long mMaxTimeStampInNanoseconds = Long.MAX_VALUE;
    private double mFramesPerSecond = 0.0;
    /**
     * True between initialize and shutdown; handleFragmentDownloadedEvent and shutdown read and
     * write it under mListenersLock.
     */
    private boolean isStarted = false;
    private final TreeSet<AggregatedDataPoint> mAggregatedDataPoints = new TreeSet<>();
    private final Handler mHandler;
    /**
     * Notifier runnables that have been posted but have not yet run; shutdown removes them from
     * the handler.
     */
    private final List<Runnable> mUIListenersReferenceList;
    private final MediaQualityConfig mConfig;

    /**
     * Posts notifications to the UI handler and keeps pending runnables in a copy-on-write list,
     * whose iterators work on a snapshot while runnables remove themselves.
     */
    public DefaultDiagnosticDataCollector(@Nonnull final PlaybackEventTransport playbackEventTransport) {
        this(playbackEventTransport, Handlers.getUIHandler(), new CopyOnWriteArrayList<Runnable>(), MediaQualityConfig.INSTANCE);
    }

    @VisibleForTesting
    DefaultDiagnosticDataCollector(@Nonnull final PlaybackEventTransport playbackEventTransport,
                                   @Nonnull final Handler handler,
                                   @Nonnull final List<Runnable> listenersReferenceList,
                                   @Nonnull final MediaQualityConfig mediaQualityConfig) {
        mHandler = handler;
        mPlaybackEventTransport = playbackEventTransport;
        // Registering here means events from the transport can reach the handlers before
        // initialize has set mContext.
        mPlaybackEventTransport.registerEventBusHandler(this);
        mUIListenersReferenceList = listenersReferenceList;
        mConfig = mediaQualityConfig;
    }

    /**
     * Create and store a dataPoint to indicate when a buffering event occurred.
     */
    private void addBufferingDataPoint(final TimeSpan playbackTime) {
        final BufferingDataPoint dataPoint = new BufferingDataPoint(playbackTime);
        addDataPoint(mBufferingDataPoints, dataPoint);
    }

    private void addCdnSwitchedDataPoint(final String oldCdnName,
                                         final String newCdnName,
                                         final TimeSpan timeSpan,
                                         final String failoverRule) {
        final CdnSwitchedDataPoint cdnSwitchedDataPoint = new CdnSwitchedDataPoint(timeSpan,
                oldCdnName, newCdnName, failoverRule);
        addDataPoint(mCdnSwitchedDataPoints, cdnSwitchedDataPoint);
    }

    /**
     * Adds the point unless an equal one is already present, then trims the set to DATA_CAPACITY
     * by removing its first, lowest-ordered elements. For example, a 501st distinct point evicts
     * the current first one. Listeners are notified only when a point was actually added.
     */
    private <T extends DataPoint> void addDataPoint(final TreeSet<T> dataCollection, final T dp) {
        synchronized (dataCollection) {
            // TreeSet decides equality by the ordering, so a point that compares equal to a stored
            // one is dropped even if it differs in other fields.
            if (dataCollection.contains(dp)) {
                return;
            }

            dataCollection.add(dp);

            while (dataCollection.size() > DATA_CAPACITY) {
                dataCollection.pollFirst();
            }
        }
        // Posted after the set's lock is released; the listeners run later on the handler.
        notifyListener();
    }

    private void addErrorDataPoint(SmoothStreamingURI uri) {
        // Only video media fragments whose quality level is known produce error points. Each point
        // holds the presentation time and that level's bitrate.
        if (uri.isVideo() && !uri.isInitFragment()) {
            final QualityLevel level = uri.getQualityLevel();
            if (level != null) {
                final ErrorDataPoint dp = new ErrorDataPoint(
                        new TimeSpan(uri.getPresentationTimeInNanos()),
                        level.getBitrate());
                addDataPoint(mErrorDataPoints, dp);
            }
        }
    }

    /**
     * Create and store a dataPoint to indicate when a ManifestRefresh event occurred.
     */
    private void addManifestRefreshDataPoint(@Nonnull final TimeSpan playbackTime) {
        Preconditions.checkNotNull(playbackTime, "timeSpan");
        final ManifestRefreshDataPoint dataPoint = new ManifestRefreshDataPoint(playbackTime);
        addDataPoint(mManifestRefreshDataPoints, dataPoint);
    }

    /**
     * Each set is cleared under the same lock addDataPoint takes for it. The playback event queue
     * is a concurrent queue and is cleared without a lock.
     */
    private void clearDataPoints() {
        synchronized (mDataPoints) {
            mDataPoints.clear();
        }
        synchronized (mErrorDataPoints) {
            mErrorDataPoints.clear();
        }
        synchronized (mBufferingDataPoints) {
            mBufferingDataPoints.clear();
        }
        synchronized (mCdnSwitchedDataPoints) {
            mCdnSwitchedDataPoints.clear();
        }

        synchronized (mAggregatedDataPoints) {
            mAggregatedDataPoints.clear();
        }

        mPlaybackEvents.clear();
    }

    /**
     * Every call posts its own runnable, so five updates in a row give each listener five
     * callbacks.
     */
    private void notifyListener() {
        // Listeners are notified through the handler. Each posted runnable is remembered so that
        // shutdown() can remove all pending runnables and clear them.
        final Runnable notifier = new Runnable() {
            @Override
            public void run() {
                // Removing itself first keeps the pending list limited to runnables that have not
                // yet run.
                mUIListenersReferenceList.remove(this);
                // Holding the lock stops registration, unregistration and shutdown from changing
                // the listener set during the loop.
                synchronized (mListenersLock) {
                    for (final DiagnosticUpdateListener listener : mDiagnosticUpdateListeners) {
                        listener.diagnosticDataUpdated(DefaultDiagnosticDataCollector.this);
                    }
                }
            }
        };
        mUIListenersReferenceList.add(notifier);
        mHandler.post(notifier);
    }

    @Override
    /** {@inheritDoc} */
    public TreeSet<AggregatedDataPoint> getAggregatedDataPoints() {
        return mAggregatedDataPoints;
    }

    @Override
    /** {@inheritDoc} */
    public int getAudioQualityCount() {
        return mAudioQualityCount;
    }

    @Override
    /** {@inheritDoc} */
    public int getBufferingCount() {
        return mBufferingCount.get();
    }

    @Override
    /** {@inheritDoc} */
    public TreeSet<BufferingDataPoint> getBufferingDataPoints() {
        return mBufferingDataPoints;
    }

    @Override
    /** {@inheritDoc} */
    public TreeSet<CdnSwitchedDataPoint> getCdnSwitchedDataPoints() {
        return mCdnSwitchedDataPoints;
    }

    @Override
    /** {@inheritDoc} */
    public ContentSessionContext getContext() {
        return mContext;
    }

    @Override
    /** {@inheritDoc} */
    public TreeSet<DiagnosticDataPoint> getDiagnosticDataPoints() {
        return mDataPoints;
    }

    @Override
    /** {@inheritDoc} */
    @Nullable
    public String getDrmScheme() {
        return mDrmScheme;
    }

    @Override
    /** {@inheritDoc} */
    public TreeSet<ErrorDataPoint> getErrorDataPoints() {
        return mErrorDataPoints;
    }

    @Override
    /** {@inheritDoc} */
    public double getFramesPerSecond() {
        return mFramesPerSecond;
    }

    @Override
    /** {@inheritDoc} */
    public int getLastAudioBitrate() {
        return mLastAudioBitrate;
    }

    @Override
    /** {@inheritDoc} */
    public int getLastVideoBitrate() {
        return mLastVideoBitrate;
    }

    @Override
    /** {@inheritDoc} */
    @Nonnull
    public TreeSet<ManifestRefreshDataPoint> getManifestRefreshDataPoints() {
        Preconditions.checkNotNull(mManifestRefreshDataPoints, "mManifestRefreshDataPoints");
        return mManifestRefreshDataPoints;
    }

    @Override
    /** {@inheritDoc} */
    public long getPlayHeadInNanos() {
        return mPlayHeadInNanoseconds;
    }

    @Nullable
    @Override
    /** {@inheritDoc} */
    public PlaybackEvent getQueuedPlaybackEvent() {
        // Removes and returns the oldest queued restart event, or returns null when the queue is
        // empty.
        return mPlaybackEvents.poll();
    }

    @Override
    /** {@inheritDoc} */
    @Nullable
    public String getRendererScheme() {
        return mRendererScheme;
    }

    @Override
    /** {@inheritDoc} */
    public int getTotalDecoderDroppedCount() {
        return mDecoderFrameDropCount.get();
    }

    @Override
    /** {@inheritDoc} */
    public int getTotalRendererDroppedCount() {
        return mRendererFrameDropCount.get();
    }

    @Override
    /** {@inheritDoc} */
    public VideoFragmentQualityCounter getVideoFragmentQualityCounter() {
        return mVideoFragmentQualityCounter;
    }

    @Override
    /** {@inheritDoc} */
    public int getVideoQualityCount() {
        return mVideoQualityCount;
    }

    @Subscribe
    public void handleAudioQualityChange(final AudioQualityChangeEvent audioQualityChangeEvent) {
        mLastAudioBitrate = audioQualityChangeEvent.getBitrate();
        notifyListener();
    }

    @Subscribe
    public void handleBufferStartEvent(final BufferStartEvent bufferStartEvent) {
        // Skipped while a restart of type 3 or 1 is pending, until the next playback start event
        // clears the flag.
        if (!mIsLiveRestartPending) {
            addBufferingDataPoint(bufferStartEvent.getEventTimeStamp());
            mBufferingCount.addAndGet(1);
        }
    }

    @Subscribe
    public void handleCdnSwitchedEvent(final CdnSwitchedEvent cdnSwitchedEvent) {
        final String oldCdn = cdnSwitchedEvent.getOldContentUrl().getCdnName();
        final String newCdn = cdnSwitchedEvent.getNewContentUrl().getCdnName();

        addCdnSwitchedDataPoint(oldCdn, newCdn, cdnSwitchedEvent.getEventTimeStamp(), cdnSwitchedEvent.getFailoverRuleId());
        // When the switch is a new point, addDataPoint has already posted one notification, so
        // this one is a second.
        notifyListener();
    }

    @Subscribe
    public void handleFpsStatusEvent(final ContentFpsEvent fpsEvent) {
        mFramesPerSecond = fpsEvent.getFramesPerSecond();
        notifyListener();
    }

    @Subscribe
    public void handleFragmentConsumed(final ContentEventFragmentConsumed fragmentConsumedEvent) {
        final SmoothStreamingURI smoothStreamingUri = fragmentConsumedEvent.getURI();
        // Each consumed video fragment adds its quality level's bitrate as one sample; all other
        // fragments are ignored.
        if (smoothStreamingUri.isVideo()) {
            final int bitrate = smoothStreamingUri.getQualityLevel().getBitrate();
            mVideoFragmentQualityCounter.addSample(bitrate);
        }
    }

    @Subscribe
    public void handleFragmentDownloadFailed(final RetriableContentEventError retriableEventError) {
        final SmoothStreamingURI smoothStreamingUri = retriableEventError.getSmoothStreamingUri();
        // Errors without a URI leave no error point.
        if (smoothStreamingUri != null) {
            addErrorDataPoint(smoothStreamingUri);
        }
    }

    @Subscribe
    public void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded contentEventFragmentDownloaded) {
        // Acquiring lock to make sure that the listeners won't get cleared when we are doing DataPoints change
        synchronized (mListenersLock) {
            // Before initialize, or after shutdown, the event is dropped.
            if (!isStarted) {
                DLog.logf("This event handler was/is being terminated. Skipping handleFragmentDownloadedEvent.");
                return;
            }

            final FragmentInformationHolder uri = contentEventFragmentDownloaded.getFragmentInformationHolder();


            // we don't want to keep track of init frags.
            if (uri.isInitFragment()) {
                return;
            }
            // Recorded before the window check, so a skipped fragment still sets the time the next
            // seek compares against.
            final long presentationTimeInNanos = uri.getPresentationTimeInNanos();
            mLastDownloadedInNanoseconds = presentationTimeInNanos;
            // With a window of 55 s to 80 s, fragments at 50 s or 90 s are skipped and one at 60 s
            // is kept. Both bounds are inclusive.
            final boolean skipUri = presentationTimeInNanos < mMinTimeStampInNanoseconds
                    || presentationTimeInNanos > mMaxTimeStampInNanoseconds;

            // Reset the min and max timestamp so that following fragments are not skipped.
            mMinTimeStampInNanoseconds = 0;
            mMaxTimeStampInNanoseconds = Long.MAX_VALUE;
            // The window has already been reset whether or not this fragment is skipped, so the
            // seek filter applies to exactly one fragment.
            if (skipUri) {
                DLog.logf("Skipping uri: %s, time: %s nanoseconds", uri, presentationTimeInNanos);
                return;
            }
            final long currentPlayHead = mPlayHeadInNanoseconds;
            long deltaForPlaybackTime = 0;
            long deltaForFragmentPresenationTime = 0;

            // Example: play head 10 s, last submitted video 12 s and fragment at 20 s give a
            // playback delta of 2 s and a fragment delta of 8 s. Both deltas stay 0 until a status
            // event arrives after start or seek.
            if (mLastSubmittedVideoToNativeInNanoseconds != 0) {
                deltaForPlaybackTime = Math.abs(currentPlayHead - mLastSubmittedVideoToNativeInNanoseconds);
                deltaForFragmentPresenationTime = Math.abs(presentationTimeInNanos - mLastSubmittedVideoToNativeInNanoseconds);
            }

            final Optional<Integer> bitrateCap;
            final Optional<String> profile;


            // For video, the cap comes from the config for the current media quality, the maximum
            // resolution and the video FourCC. The profile reads as "band-quality".
            if (uri.isVideo()) {
                final MediaQuality mediaQuality = mContext.getState().getMediaQuality();
                final VideoResolution maxRes = mContext.getMaxResolution();

                final StreamIndex video = mContext.getStreamSelections().getVideoStream();
                final int maxVideoStreamingBitrate = mConfig.getVideoStreamingBitrateCap(
                        mediaQuality, maxRes, video.getFourCC());
                bitrateCap = Optional.of(maxVideoStreamingBitrate);
                profile = Optional.of(String.format("%s-%s",
                        maxRes.getResolutionBand().toString(), mediaQuality));
            } else if (uri.isAudio()) {
                // For audio there is no cap. The profile is the audio format of the highest
                // quality level at or below the fragment bitrate at the audio consumption head,
                // and the cast expects that level to be an AudioQualityLevel.
                final StreamIndex audio = mContext.getStreamSelections().getAudioStream();
                final QualityLevel level = audio.getQualityLevelLessThanEqual(mContext.getState().getConsumptionHead(audio.getIndex()), uri.getBitrate());
                final AudioQualityLevel audioQualityLevel = (AudioQualityLevel) level;
                bitrateCap = Optional.absent();
                profile = Optional.of(audioQualityLevel.getAudioFormat().toString());
            } else {
                // Any other stream type gets neither a cap nor a profile.
                bitrateCap = Optional.absent();
                profile = Optional.absent();
            }

            final DiagnosticDataPoint dp = new DiagnosticDataPoint(
                    new TimeSpan(presentationTimeInNanos),
                    uri.getBitrate(),
                    bitrateCap,
                    profile,
                    contentEventFragmentDownloaded.getBandwidthBitsPerSecond(),
                    contentEventFragmentDownloaded.getAveragedBandwidthBitsPerSecond(),
                    deltaForPlaybackTime,
                    deltaForFragmentPresenationTime,
                    uri.getFragmentType(),
                    uri.getStreamType(),
                    contentEventFragmentDownloaded.getTimeToTheFirstByteInNanos()
            );

            addDataPoint(mDataPoints, dp);

            // Aggregated points are added only for video fragments while the QoE evaluator runs.
            // Each holds the aggregator's bandwidth and latency and the QoE value at download
            // time.
            if (mContext.getQoeEvaluator().isStarted() && uri.isVideo()) {
                final AggregatedDataPoint ag = new AggregatedDataPoint(
                        new TimeSpan(presentationTimeInNanos),
                        mContext.getQoeEvaluator().getCurrentQoeAggregator().getBandwidthBps(),
                        mContext.getQoeEvaluator().getCurrentQoeAggregator().getLatencyMillis(),
                        mContext.getQoeEvaluator().getQoeValue());
                addDataPoint(mAggregatedDataPoints, ag);
            }
        }
    }

    @Subscribe
    public void handleManifestRefreshEvent(@Nonnull final ManifestRefreshEvent manifestRefreshEvent) {
        Preconditions.checkNotNull(manifestRefreshEvent, "manifestRefreshEvent");
        addManifestRefreshDataPoint(manifestRefreshEvent.getEventTimeStamp());
    }

    @Subscribe
    public void handleRestartPlaybackEvent(final PlaybackRestartEvent restartPlaybackEvent) {
        final int restartType = restartPlaybackEvent.getType();

        // Types 3 and 1 set the pending flag checked by handleBufferStartEvent; every restart
        // event is queued regardless of its type.
        if (restartType == 3 || restartType == 1) {
            mIsLiveRestartPending = true;
        }
        mPlaybackEvents.add(restartPlaybackEvent);
        notifyListener();
    }

    @Subscribe
    public void handleSeekEvents(final SeekStartEvent seekEvent) {
        // Remove all the datapoints which are being collected during restarts (triggered by
        // seeks). Otherwise, the user will see a sharp incline in graph during the restart.
        clearDataPoints();

        // Reset the play head and the last submitted video to native.
        mPlayHeadInNanoseconds = 0;
        mLastSubmittedVideoToNativeInNanoseconds = 0;

        /*
            If there is a restart /resume, then there may be fragments already
            downloaded/pre-downloaded greater than the seek target time. These should be
            skipped, so the timestamp of the last downloaded fragment is used for filtering.
            If the last downloaded fragment is less than the seek target timestamp, only the
            low limit (seek target minus the seek margin) applies; otherwise the timestamp of
            the last downloaded fragment is used as the high limit.
         */
        final long seekTarget = seekEvent.getTargetTime().getTotalNanoSeconds();
        final long previousLastDownloaded = mLastDownloadedInNanoseconds;
        // Seek target 60 s gives a lower bound of 55 s; a target of 2 s gives 0. If the last
        // download was at 80 s, the upper bound is 80 s; if it was at 40 s, below the target, the
        // window stays open upward.
        mMinTimeStampInNanoseconds = Math.max(0L, seekTarget - SEEK_MARGIN_IN_NANOSECONDS);
        mMaxTimeStampInNanoseconds = mLastDownloadedInNanoseconds < seekTarget ?
                Long.MAX_VALUE : previousLastDownloaded;
        notifyListener();
    }

    @Subscribe
    public void handleStartPlaybackEvent(final PlaybackStartEvent startPlaybackEvent) {
        mRendererScheme = startPlaybackEvent.getRendererScheme();
        mDrmScheme = startPlaybackEvent.getDrmScheme();
        // Ends any pending restart, so buffer starts are recorded again.
        mIsLiveRestartPending = false;
    }

    @Subscribe
    public void handleStatusEvent(final StatusEvent statusEvent) {
        // The play head is the status event's timestamp.
        mPlayHeadInNanoseconds = statusEvent.getEventTimeStamp().getTotalNanoSeconds();
        mLastSubmittedVideoToNativeInNanoseconds = statusEvent.getLastSubmittedVideoToNativeInNanos();
        // The event carries running totals, so the counters are overwritten rather than
        // incremented.
        mDecoderFrameDropCount.set(statusEvent.getRendererPerformanceData().getTotalCodecDropNum());
        mRendererFrameDropCount.set(statusEvent.getRendererPerformanceData().getTotalRenderDropNum());
        notifyListener();
    }

    @Subscribe
    public void handleVideoQualityChange(final VideoQualityChangeEvent videoQualityChangeEvent) {
        mLastVideoBitrate = videoQualityChangeEvent.getBitrate();
        notifyListener();
    }

    @Override
    /** {@inheritDoc} */
    public void initialize(@Nonnull final EventDispatcher contentEventBus,
                           @Nonnull final ContentSessionContext context) {
        mContentEventBus = contentEventBus;
        mContext = context;

        // From here on, content events such as fragment downloads reach this collector's handlers.
        mContentEventBus.registerEventBusHandler(this);
        // Each quality count is the number of sorted levels of the selected stream at its current
        // consumption head, computed only here.
        mAudioQualityCount = mContext.getStreamSelections().getAudioStream().getSortedQualityLevels(
                mContext.getState().getConsumptionHead(mContext.getStreamSelections().getAudioStream().getIndex()))
                                     .length;
        mVideoQualityCount = mContext.getStreamSelections().getVideoStream().getSortedQualityLevels(
                mContext.getState().getConsumptionHead(mContext.getStreamSelections().getVideoStream().getIndex()))
                                     .length;
        clearDataPoints();

        // Set last, so fragment downloads are recorded only once the context and counts are in
        // place.
        isStarted = true;
    }

    @Override
    /** {@inheritDoc} */
    public void registerDiagnosticUpdateListener(@Nonnull final DiagnosticUpdateListener listener) {
        synchronized (mListenersLock) {
            // A null listener throws. Registering the same listener twice still gives it one
            // callback per notification, because the set holds it once.
            mDiagnosticUpdateListeners.add(Preconditions.checkNotNull(listener, "listener"));
        }
    }

    @Override
    public void shutdown() {
        // Acquiring lock to close out all the handlers and clear the listeners. This should wait for the Event handler thread
        // to wrap up before clearing out the lists.
        synchronized (mListenersLock) {
            isStarted = false;

            // Still null if initialize never ran.
            if (mContentEventBus != null) {
                mContentEventBus.unregisterEventBusHandler(this);
            }
            mPlaybackEventTransport.unregisterEventBusHandler(this);

            // Clear all the internal data.
            clearDataPoints();
            //Remove all the pending runnable From UI thread
            for (final Runnable runnable : mUIListenersReferenceList) {
                // Posted notifications that have not started are removed. One that is already
                // running waits for the lock and then finds no listeners.
                mHandler.removeCallbacks(runnable);
            }
            mUIListenersReferenceList.clear();
            mDiagnosticUpdateListeners.clear();
        }
    }

    @Override
    /** {@inheritDoc} */
    public void unregisterDiagnosticUpdateListener(@Nonnull final DiagnosticUpdateListener listener) {
        synchronized (mListenersLock) {
            // Removing a listener that was never registered changes nothing; null throws.
            mDiagnosticUpdateListeners.remove(Preconditions.checkNotNull(listener, "listener"));
        }
    }
}
