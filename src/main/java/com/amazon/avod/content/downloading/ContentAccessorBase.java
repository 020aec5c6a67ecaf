/*
 * Base content accessor that owns a composite download task for one session and turns its
 * callbacks into content events. start builds the task from the factory, starts it and only then
 * sets mIsStarted. Most queries delegate to the task while started and otherwise return neutral
 * defaults: 0, null, false or DEFAULT_MAX_BYTES. mStartStopMutex serialises stop, dispose,
 * live-point updates and the started check inside the fragment callbacks, so no fragment event is
 * posted once stop has flipped the flag. Streaming sessions turn secondary downloads off on start
 * and back on at the first stop after a start. Content views and init fragment sets are kept per
 * stream type in concurrent maps.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicQosMetrics;
import com.amazon.avod.content.event.ContentEventBase;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentEventFragmentRequested;
import com.amazon.avod.content.event.ContentEventStartDownloading;
import com.amazon.avod.content.event.ContentEventStopDownloading;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.CompositeDownloadTask;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.CachedContentView;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.media.framework.util.UrlUtils;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticEvent;
import com.amazon.avod.qos.reporter.AloysiusDiagnosticsState;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class propagates all the events from abstract method to outside world.
 * Additionally it also manages download task and download service lifecycle.
 */
public abstract class ContentAccessorBase implements ContentAccessor, DownloadEventsListener, ContentViewPersistence {
    /**
     * Set by start; methods that read it, such as the error and buffer callbacks, rely on start
     * having been called.
     */
    protected ContentSessionContext mSessionContext;
    /**
     * Created in start; methods without a started or null check assume it already exists.
     */
    protected CompositeDownloadTask mDownloadTask;
    protected final DownloadAvailabilityController mDownloadAvailabilityController;
    protected final DownloadService mDownloadService;
    protected Map<StreamType, CachedContentView> mContentViewMap;
    protected Map<StreamType, Set<SmoothStreamingURI>> mInitFragmentMap;

    private final ContentManagementEventBus mEventDispatcher;
    private final ContentUrlSelector mContentUrlSelector;
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private final Object mStartStopMutex = new Object();
    private final DownloadTaskFactory mDownloadTaskFactory;
    /**
     * Size reported for remaining and total needed bytes before the task is started: 100,000
     * megabytes converted to bytes.
     */
    private static final long DEFAULT_MAX_BYTES = DataUnit.MEGABYTES.toBytes(100000.0f);

    protected ContentAccessorBase(@Nonnull final DownloadAvailabilityController downloadAvailabilityController,
                                  final ContentManagementEventBus eventDispatcher,
                                  final DownloadTaskFactory downloadTaskFactory,
                                  final DownloadService downloadService,
                                  @Nonnull final ContentUrlSelector contentUrlSelector) {
        this.mDownloadAvailabilityController = Preconditions.checkNotNull(downloadAvailabilityController, "downloadAvailabilityController");
        this.mEventDispatcher = eventDispatcher;
        this.mDownloadTaskFactory = downloadTaskFactory;
        this.mDownloadService = downloadService;
        this.mContentUrlSelector = Preconditions.checkNotNull(contentUrlSelector, "contentUrlSelector");
        this.mContentViewMap = Maps.newConcurrentMap();
        this.mInitFragmentMap = Maps.newConcurrentMap();
    }

    protected void postEvent(final ContentEventBase event) {
        mEventDispatcher.postEvent(event);
    }

    /**
     * Builds QoS metrics from the session heuristics and posts them as a discrete
     * "HeuristicsState" diagnostic event; nothing is posted if the JSON string is null.
     */
    private void postDiagEventToAloysius() {
        final HeuristicQosMetrics metrics = new HeuristicQosMetrics();
        metrics.initialize(mSessionContext.getHeuristics());
        final String message = metrics.toJsonString();
        if (message != null) {
            mEventDispatcher.postEvent(new AloysiusDiagnosticEvent("HeuristicsState",
                    message, AloysiusDiagnosticsState.Discrete));
        }
    }

    @Override
    public void disableStream(final StreamType streamType) {
        // Forwards to the task, which exists only after start.
        mDownloadTask.disableTask(streamType);
    }

    @Override
    public void enableStream(final StreamType streamType) {
        mDownloadTask.enableTask(streamType);
    }

    @Override
    public int getAverageVideoBandwidthBps() {
        return mIsStarted.get() ? mDownloadTask.getAverageVideoBandwidthBps() : 0;
    }

    @Nullable
    protected String getConsumptionId() {
        if (mContentUrlSelector != null) {
            return mContentUrlSelector.getCurrentContentUrl().getSessionId();
        } else {
            return null;
        }
    }

    @Override
    @Nonnull
    public ContentUrlSelector getContentUrlSelector() {
        return mContentUrlSelector;
    }

    @Override
    @Nullable
    public CachedContentView getContentView(@Nonnull final StreamType streamType) {
        Preconditions.checkNotNull(streamType, "streamType");
        return mContentViewMap.get(streamType);
    }

    @Override
    public final EventDispatcher getEventDispatcher() {
        return mEventDispatcher;
    }

    @Override
    public long getFirstAvailableTimeInNanos() {
        // Delegates with a null stream type, which is passed unchanged to the task.
        return getFirstAvailableTimeInNanos(null);
    }

    @Override
    public long getFirstAvailableTimeInNanos(@Nullable final StreamType streamType) {
        return mIsStarted.get() ? mDownloadTask.getFirstAvailableTimeInNanos(streamType) : 0;
    }

    @Override
    public final FragmentStreamRequestResult getFragmentStream(final SmoothStreamingURI url) throws ContentException {
        // Returns null when not started, so callers must handle a null result.
        if (mIsStarted.get()) {
            return mDownloadTask.requestFragment(url, mContentUrlSelector.getCurrentContentUrl().getUrl());
        }
        return null;
    }

    @Override
    @Nullable
    public Set<SmoothStreamingURI> getInitFragments(@Nonnull final StreamType streamType) {
        Preconditions.checkNotNull(streamType, "streamType");
        return mInitFragmentMap.get(streamType);
    }

    @Override
    public long getLastAvailableTimeInNanos() {
        return getLastAvailableTimeInNanos(null);
    }

    @Override
    public long getLastAvailableTimeInNanos(@Nullable final StreamType streamType) {
        return mIsStarted.get() ? mDownloadTask.getLastAvailableTimeInNanos(streamType) : 0;
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long positionInNanos) {
        return mIsStarted.get() ? mDownloadTask.getDownloadedTimeAfterPositionInNanos(positionInNanos) : 0;
    }

    @Override
    public long getRemainingNeededSizeInBytes() {
        // Before start, returns the large default so that the remaining size is never reported as
        // zero.
        return mIsStarted.get() ? mDownloadTask.getRemainingNeededSizeInBytes() : DEFAULT_MAX_BYTES;
    }

    @Override
    public long getTotalNeededSizeInBytes() {
        return mIsStarted.get() ? mDownloadTask.getTotalNeededSizeInBytes() : DEFAULT_MAX_BYTES;
    }

    @Override
    public boolean hasDownloadErrors() {
        return mIsStarted.get() && mDownloadTask.hasDownloadErrors();
    }

    /**
     * This method puts this accessor task in a stopped state.
     */
    @Override
    public final void stop(final boolean accelerate) {
        synchronized (mStartStopMutex) {
            // compareAndSet makes teardown run only once when stop is called repeatedly or
            // concurrently.
            if (mIsStarted.compareAndSet(true, false)) {
                mDownloadTask.cancel();
                if (mSessionContext.getSessionType() == ContentSessionType.STREAMING) {
                    if (accelerate) {
                        // With accelerate set, auxiliary requests are also cancelled so primary
                        // bandwidth is freed sooner.
                        mDownloadService.cancelAuxiliaryDownloadRequests();
                    }
                    // Turns secondary downloads back on after start turned them off for streaming
                    // sessions.
                    mDownloadService.enableSecondaryDownloads(true, false);
                }
            }
        }
        // Posted outside the lock and on every call, including calls made when already stopped.
        postEvent(new ContentEventStopDownloading(mSessionContext.getContent(), mSessionContext.getSessionType()));
    }

    @Override
    public boolean hasUpdatesForContentView() {
        return mIsStarted.get() && mDownloadTask.hasUpdatesForContentView();
    }

    /**
     * Propagate the dispose to the download task.
     */
    @Override
    public void dispose() {
        // Guarded by the mutex so dispose does not overlap stop or a live-point update on the same
        // task.
        synchronized (mStartStopMutex) {
            if (mDownloadTask != null) {
                mDownloadTask.dispose();
            }
        }
    }

    @Override
    public boolean isFullyDownloadedFromNanos(final long offsetInNanos) {
        return mIsStarted.get() && mDownloadTask.isFullyDownloadedFromNanos(offsetInNanos);
    }

    @Override
    public boolean secondaryDownloadsAllowed() {
        return mDownloadAvailabilityController.secondaryDownloadsAllowed();
    }

    @Override
    public void notifyFragmentStreamCorrupt(final SmoothStreamingURI corruptVideoFragment) {
        if (mIsStarted.get()) {
            mDownloadTask.notifyFragmentCorrupt(corruptVideoFragment);
        }
    }

    @Override
    public void notifyLivePointUpdated(final long timeInPresentationInNanos) {
        synchronized (mStartStopMutex) {
            if (mDownloadTask != null) {
                mDownloadTask.notifyLivePointUpdated(timeInPresentationInNanos);
            }
        }
    }

    @Override
    public void onBufferSizeChange(final long bufferSizeInNanos, final StreamIndex index, final boolean playing) {
        final ContentSessionType sessionType = mSessionContext.getSessionType();
        // Only streaming and progressive playback sessions report their buffer to the download
        // service.
        if (ContentSessionType.isStreamingSession(sessionType) || sessionType == ContentSessionType.PROGRESSIVE_PLAYBACK) {
            // Buffered time is measured ahead of the current play position; it is 0 before start.
            final long bufferedDurationInNanos = getDownloadedTimeAfterPositionInNanos(mSessionContext.getState().getPlayPositionInNanos());
            mDownloadService.updatePrimaryContentBufferInNanos(bufferedDurationInNanos);
            mDownloadAvailabilityController.onBufferSizeChange(mDownloadService, bufferedDurationInNanos, playing);
        }
    }

    @Override
    public void onBufferFilled() {
        // no-op default implementation
    }

    @Override
    public void onDownloadError(@Nullable final ContentUrl contentUrl,
                                @Nullable final SmoothStreamingURI fragmentUrl,
                                final ContentException contentException,
                                final int bufferedFragments,
                                @Nullable final Map<String, List<String>> headersMap) {
        // A null contentUrl gives a null url string, which is passed to the https check below.
        final String currentUrl = (contentUrl == null) ? null : contentUrl.getUrl();

        // An invalid content length is fatal unless https fallback is allowed and the url is not https,
        // in which case the error is retried. A full disk is always fatal.
        if (contentException.getErrorCode() == ContentException.ContentError.INVALID_CONTENT_LENGTH
                && (!mSessionContext.getConfig().isHttpsFallbackAllowed() || UrlUtils.isHttpsUrl(currentUrl))
                || contentException.getErrorCode() == ContentException.ContentError.DISK_FULL) {

            // Fatal errors carry the consumption id of the current content url.
            postEvent(new FatalContentEventError(mSessionContext.getContent(),
                    mSessionContext.getSessionType(),
                    contentException, contentUrl, fragmentUrl, headersMap, getConsumptionId()));
        } else {
            // Retriable errors carry the number of buffered fragments.
            postEvent(new RetriableContentEventError(mSessionContext.getContent(),
                    mSessionContext.getSessionType(),
                    contentException, contentUrl, fragmentUrl, bufferedFragments, headersMap));
        }
    }

    @Override
    public void onFragmentDownloadFinished(final ContentUrl contentUrl,
                                           final SmoothStreamingURI fragmentUrl,
                                           final DownloadStatistics stats,
                                           final int enqueuedCount) {
        final FragmentInformationHolder fragmentInformationHolder;
        // The started check and data extraction share the lock with stop, so a finished fragment
        // is dropped once stop has run. Posting happens after the lock is released.
        synchronized (mStartStopMutex) {
            if (!mIsStarted.get()) {
                DLog.logf("Not propagating events since we are not started anymore.");
                return;
            }
            fragmentInformationHolder = FragmentInformationHolder.extractFragmentData(fragmentUrl, contentUrl, stats);
        }
        postEvent(new ContentEventFragmentDownloaded(mSessionContext.getContent(), mSessionContext.getSessionType(),
                fragmentInformationHolder, stats, mSessionContext.getHeuristics(), enqueuedCount, mSessionContext.getSpecification().getContentType()));
        // A heuristics diagnostic event follows every posted fragment-downloaded event.
        postDiagEventToAloysius();
    }

    @Override
    public void onFragmentDownloadRequested(final SmoothStreamingURI fragmentUrl) {
        final FragmentInformationHolder fragmentInformationHolder;
        // Same stop guard as for finished downloads; a requested fragment has no content url or
        // stats yet, so both are passed as null.
        synchronized (mStartStopMutex) {
            if (!mIsStarted.get()) {
                DLog.logf("Not propagating events since we are not started anymore.");
                return;
            }
            fragmentInformationHolder = FragmentInformationHolder.extractFragmentData(fragmentUrl, null, null);
        }
        postEvent(new ContentEventFragmentRequested(mSessionContext.getContent(), mSessionContext.getSessionType(),
                fragmentInformationHolder));
    }

    @Override
    public void onContentContextChanged() {
        if (mIsStarted.get()) {
            mDownloadTask.onContentContextChanged();
        }
    }

    @Override
    public void restrictToQuality(@Nonnull final QualityLevel qualityLevel, @Nonnull final long period) {
        // no-op default implementation
    }

    @Override
    public void releaseFragment(@Nonnull final FragmentStreamRequestResult resultToRelease) {
        if (mIsStarted.get()) {
            mDownloadTask.releaseFragment(resultToRelease);
        }
    }

    @Override
    public void setContentView(@Nonnull final StreamType streamType,
                               @Nonnull final CachedContentView cachedContentView) {
        Preconditions.checkNotNull(streamType, "streamType");
        Preconditions.checkNotNull(cachedContentView, "cachedContentView");
        mContentViewMap.put(streamType, cachedContentView);
    }

    @Override
    public void start(final ContentSessionContext sessionContext)
            throws ContentException {
        // The context must be set before the factory call, because the new task receives it.
        this.mSessionContext = sessionContext;

        if (mSessionContext.getSessionType() == ContentSessionType.STREAMING) {
            // Secondary downloads are paused for the whole streaming session until stop.
            mDownloadService.enableSecondaryDownloads(false, false);
        }

        mDownloadTask = mDownloadTaskFactory.newDownloadTask(mSessionContext, mContentUrlSelector, this, this);
        // The flag is set only after the task has started, so concurrent queries keep returning
        // defaults until it is running.
        mDownloadTask.start();
        mIsStarted.set(true);
        // Read after the flag is set, so the total size comes from the task rather than the
        // default.
        postEvent(new ContentEventStartDownloading(mSessionContext.getContent(), mSessionContext.getSessionType(), getTotalNeededSizeInBytes()));
    }

    @Override
    public void updateInitFragmentMap(@Nonnull final StreamType streamType, @Nonnull final Set<SmoothStreamingURI> initFragments) {
        Preconditions.checkNotNull(streamType, "streamType");
        Preconditions.checkNotNull(initFragments, "initFragments");
        mInitFragmentMap.put(streamType, initFragments);
    }
}
