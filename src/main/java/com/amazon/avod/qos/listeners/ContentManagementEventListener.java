/*
 * Subscribes to content session events and turns them into calls on a
 * ContentManagementEventReporter and a SmoothStreamingReporter. bind must run first: it sets both
 * reporters and registers the listener on the dispatcher. The session-starting event then stores
 * the context and picks the video fragment reporter that the fragment downloaded and consumed
 * handlers need. Shared state holds per-stream buffer fullness and download percent, each reported
 * as the minimum of audio and video, plus the last WAN state and whether download start metrics
 * were sent; that last flag gates the session end metrics. Retriable errors pass through a
 * throttle that each downloaded fragment resets.
 */
package com.amazon.avod.qos.listeners;

import android.content.Context;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.CdnSwitchedEvent;
import com.amazon.avod.content.event.ContentEventBufferFullnessChanged;
import com.amazon.avod.content.event.ContentEventErrorBase;
import com.amazon.avod.content.event.ContentEventFragmentConsumed;
import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentEventFragmentRequested;
import com.amazon.avod.content.event.ContentEventSecondaryDownloadEligibilityStateChanged;
import com.amazon.avod.content.event.ContentEventSessionStarting;
import com.amazon.avod.content.event.ContentEventStartDownloading;
import com.amazon.avod.content.event.ContentEventStopDownloading;
import com.amazon.avod.content.event.ContentStoreEvent;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.qos.ErrorReportingConfiguration;
import com.amazon.avod.qos.EventThrottle;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.WanFragmentDownloadCounter;
import com.amazon.avod.qos.internal.LowMemoryReceiver;
import com.amazon.avod.qos.listeners.fragmentreporter.DownloadedVideoFragmentReporter;
import com.amazon.avod.qos.listeners.fragmentreporter.FragmentReporter;
import com.amazon.avod.qos.listeners.fragmentreporter.SubmittedToRendererVideoFragmentReporter;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.reporter.ContentManagementEventReporter;
import com.amazon.avod.qos.reporter.SmoothStreamingReporter;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.sequence.ExponentialSequence;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reacts to content session events by reporting metrics to the {@link ContentManagementEventReporter}.
 *
 * Note: QoS reporting logic lives in ContentManagementEventReporter.
 */
public class ContentManagementEventListener extends QosEventListenerBase
{

    /* package */ static final ImmutableMap<ContentException.ContentError, String> ERROR_SUBTYPE_MAP = new ImmutableMap.Builder<ContentException.ContentError, String>()
            .put(ContentException.ContentError.DISK_ERROR, "DiskIOError")
            .put(ContentException.ContentError.DISK_FULL, "DiskIOError")
            .put(ContentException.ContentError.FILE_MISSING, "DiskIOError")
            .put(ContentException.ContentError.DOWNLOAD_NOT_OWNED, "NoRightsNotOwned")
            .put(ContentException.ContentError.STREAMING_NOT_OWNED, "NoRightsNotOwned")
            .put(ContentException.ContentError.SERVICE_ERROR, "NetworkError")
            .put(ContentException.ContentError.NETWORK_ERROR, "NetworkError")
            .put(ContentException.ContentError.CDN_ERROR, "NetworkError")
            .put(ContentException.ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR, "DataConnectionUnavailableError")
            .put(ContentException.ContentError.NO_AVAILABLE_DOWNLOAD_RIGHTS, "ConcurrencyError")
            .put(ContentException.ContentError.NO_AVAILABLE_ONLINE_STREAMS, "ConcurrencyError")
            .put(ContentException.ContentError.TEMPORARILY_UNAVAILABLE, "ConcurrencyError")
            .put(ContentException.ContentError.UNKNOWN_ERROR, "DownloadErrorUnknown")
            .build();
    /**
     * Several session types share one delivery type: both DOWNLOAD and PROGRESSIVE_PLAYBACK map to
     * DOWNLOAD, and both cache types map to PRECACHE. A type missing from this map makes
     * setContentSessionType forward null.
     */
    private static final ImmutableMap<ContentSessionType, DeliveryType> CONSUMPTION_TYPE_MAP =
            new ImmutableMap.Builder<ContentSessionType, DeliveryType>()
                .put(ContentSessionType.STREAMING, DeliveryType.STREAMING)
                .put(ContentSessionType.DOWNLOAD, DeliveryType.DOWNLOAD)
                .put(ContentSessionType.PROGRESSIVE_PLAYBACK, DeliveryType.DOWNLOAD)
                .put(ContentSessionType.CONTENT_CACHE, DeliveryType.PRECACHE)
                .put(ContentSessionType.LIVE_CACHE, DeliveryType.PRECACHE)
                .build();

    /**
     * Supplies the error severity that processError attaches to each reported error.
     */
    private final ErrorReportingConfiguration mErrorConfig = new ErrorReportingConfiguration();
    /**
     * Counts downloaded fragments by their WAN flag. Its notes are attached to the download
     * session metric when downloading stops.
     */
    private final WanFragmentDownloadCounter mWanTracker = new WanFragmentDownloadCounter();
    /**
     * Atomic, so compareAndSet lets exactly one requested video fragment send the download start
     * metrics. handleStopEvent also reads it, to skip session metrics when no start was sent.
     */
    private final AtomicBoolean mDownloadStartedEventSent = new AtomicBoolean(false);
    /**
     * Spaces out retriable error reports along an exponential sequence. handleRetriableErrorEvent
     * consults it, and every downloaded fragment resets it.
     */
    private final EventThrottle mRetriableErrorEventThrottle = new EventThrottle(new ExponentialSequence(1, 2.0, 60));
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final LowMemoryReceiver mLowMemReceiver;
    private final SmoothStreamingPlaybackConfig mSmoothStreamingConfig;
    /**
     * A fragment whose download time is at or above this value is reported as a slow download.
     */
    private final TimeSpan mFragmentDownloadTimeReportingThreshold;
    /**
     * The {@link LiveStreamingPlaybackConfig} used for live streams.
     */
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    /**
     * Current video buffer fullness in nanoseconds.
     */
    private long mVideoBufferFullnessInNanoseconds = 0;
    /**
     * Current audio buffer fullness in nanoseconds.
     */
    private long mAudioBufferFullnessInNanoseconds = 0;
    /**
     * Set by bind. Almost every handler and setter dereferences it, so bind must come before any
     * event or setter call.
     */
    private ContentManagementEventReporter mReporter;
    private SmoothStreamingReporter mSmoothStreamingReporter;
    /**
     * Set by the session-starting event. getMediaQualityName and handleFragmentRequestedEvent read
     * it, so that event must come first.
     */
    private ContentSessionContext mContext;
    /**
     * Stays null until a ContentEventStartDownloading arrives. It is passed as is to both the
     * start metrics and the session metrics.
     */
    private TimeSpan mDownloadStartTime;
    /**
     * Both percentages start at 0, so the reported progress (their minimum) stays 0 until both a
     * video and an audio fragment have been downloaded.
     */
    private int mVideoDownloadCompletionPercent;
    private int mAudioDownloadCompletionPercent;
    /**
     * Replaced on every session start: a live session gets a renderer-based reporter, any other
     * session a download-based one.
     */
    private FragmentReporter mVideoFragmentReporter;
    /**
     * Starts false, so a first fragment downloaded over WAN triggers a WAN usage report, while a
     * first fragment downloaded off WAN does not.
     */
    private boolean mIsDownloadingOverWan = false;
    /**
     * May be null. String.format then writes "null" into the start metrics.
     */
    private String mQosNote;

    /**
     * Production constructor. It takes the shared connection manager, the configured download-time
     * threshold and the playback config singletons, and builds a low-memory receiver from the
     * Android context.
     */
    public ContentManagementEventListener(@Nonnull final Context context) {
        this(NetworkConnectionManager.getInstance(),
                new LowMemoryReceiver(context),
                QoSConfig.INSTANCE.getFragmentDownloadTimeThreshold(),
                SmoothStreamingPlaybackConfig.INSTANCE,
                LiveStreamingPlaybackConfig.getInstance());
    }

    @VisibleForTesting
    ContentManagementEventListener(@Nonnull final NetworkConnectionManager networkConnectionManager,
                                   @Nonnull final LowMemoryReceiver lowMemReceiver,
                                   @Nonnull final TimeSpan fragmentDownloadTimeThreshold,
                                   final SmoothStreamingPlaybackConfig smoothStreamingConfig,
                                   final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig) {
        mNetworkConnectionManager = networkConnectionManager;
        mLowMemReceiver = lowMemReceiver;
        mSmoothStreamingConfig = smoothStreamingConfig;
        mFragmentDownloadTimeReportingThreshold = fragmentDownloadTimeThreshold;
        mLiveStreamingPlaybackConfig = liveStreamingPlaybackConfig;
    }

    /**
     * Requires mContext, which is set when the session starts.
     */
    private String getMediaQualityName() {
        return mContext.getState().getMediaQuality().name();
    }

    /**
     * common method to process errors
     */
    private void processError(final ContentEventErrorBase event, final String errorName) {
        final String description = event.getException().toString();
        // An error code with no entry falls back to the UNKNOWN_ERROR subtype. For example, any
        // code missing from the map is reported as "DownloadErrorUnknown".
        String subtype = ERROR_SUBTYPE_MAP.get(event.getErrorCode());
        if (subtype == null) {
            subtype = ERROR_SUBTYPE_MAP.get(ContentException.ContentError.UNKNOWN_ERROR);
        }
        // Severity depends on the exception, on whether the event is retriable, and on the
        // exception's status code.
        final int errorSeverity = mErrorConfig.getSeverityFor(event.getException(), event.isRetriable(),
                event.getException().getStatusCode());
        final ContentUrl contentUrl = event.getUrl();
        final SmoothStreamingURI suri = event.getSmoothStreamingUri();
        // The URL is null when the event carries no content URL. With a smooth-streaming URI it is
        // that URI's absolute form built from the content URL; otherwise it is the content URL as
        // is.
        final String urlString = (contentUrl != null) ? ((suri != null) ?
                suri.getAbsoluteUrl(contentUrl.getUrl()) : contentUrl.getUrl()) : null;
        mReporter.onError(subtype, description, errorSeverity, errorName, urlString);
    }

    /**
     * Binds this object to the provided {@link EventDispatcher} instance, and registers the low memory receiver
     * with the reporter.
     *
     * @param eventDispatcher
     *            The {@link EventDispatcher} instance to bind to.
     * @param reporter
     *            The {@link ContentManagementEventReporter} instance containing QoS reporting logic.
     */
    public void bind(final EventDispatcher eventDispatcher,
                     final ContentManagementEventReporter reporter,
                     final SmoothStreamingReporter smoothStreamingReporter) {
        // Both reporters are assigned before super.bind, so they are already set when the listener
        // is registered for events.
        mReporter = reporter;
        mSmoothStreamingReporter = smoothStreamingReporter;
        super.bind(eventDispatcher);
        // release() undoes this registration.
        mLowMemReceiver.register(mReporter);
    }

    @Subscribe
    public void handleBufferFullnessEvent(final ContentEventBufferFullnessChanged event) {
        // Any stream that is not video is counted as audio.
        if (event.getStream().isVideo()) {
            mVideoBufferFullnessInNanoseconds = event.getBufferFullnessInNanos();
        } else {
            mAudioBufferFullnessInNanoseconds = event.getBufferFullnessInNanos();
        }
        /* The minimum value of buffer fullness in video stream or audio stream is reported */
        final long minBufferNins = Math.min(mVideoBufferFullnessInNanoseconds, mAudioBufferFullnessInNanoseconds);
        // The smaller of the two stream buffers is reported. For example, video at 4 s and audio
        // at 2 s reports 2 s. Until the first audio event the audio value is 0, so 0 is reported.
        mSmoothStreamingReporter.reportBufferFullnessInNanos(minBufferNins);
    }

    @Subscribe
    public void handleCdnSwitch(final CdnSwitchedEvent event) {
        final ContentUrl newContentUrl = event.getNewContentUrl();
        final ContentUrl oldContentUrl = event.getOldContentUrl();
        final String urlSessionIdAfter = newContentUrl.getSessionId();
        final String cdnNameAfter = newContentUrl.getCdnName();
        final String urlBefore = oldContentUrl.getUrl();
        // A null failure message is written as "null" by String.format.
        final String reason = event.getFailureCause().getMessage();
        final String origin = newContentUrl.getOrigin();
        // The note combines the session IDs and CDN names of both URLs with the failure cause and
        // the failover type and mode. The URL reported on its own is the old one, while the
        // session ID, CDN name and origin come from the new one.
        final String note = String.format(
                "newUrlSessId: %s | newCdnName: %s | oldUrlSessId: %s | oldCdnName: %s | failureCause: %s | failoverType: %s | failoverMode: %s",
                urlSessionIdAfter, cdnNameAfter, oldContentUrl.getSessionId(), oldContentUrl.getCdnName(), reason,
                event.getFailoverType(), event.getFailoverMode());
        mReporter.reportCdnSwitch(
                urlSessionIdAfter,
                cdnNameAfter,
                urlBefore,
                note,
                origin);
    }

    @Subscribe
    public void handleContentStoreEvent(@Nonnull final ContentStoreEvent event) {
        // Forwards the store information unchanged.
        mReporter.reportContentStoreEvent(event.getContentStoreInfo());
    }

    /**
     * Subscribes to the {@link ContentEventStartDownloading} event.
     *
     * @param event
     *            The {@link ContentEventStartDownloading} event.
     */
    @Subscribe
    public void handleDownloadingEvent(final ContentEventStartDownloading event) {
        // This epoch time becomes the start of both the download start metrics and the download
        // session metric.
        mDownloadStartTime = new TimeSpan(event.getEpochTimeInNanos());
    }

    @Subscribe
    public void handleErrorEvent(final FatalContentEventError event) {
        // Fatal errors are not throttled, and they are named by the error code's enum name.
        processError(event, event.getErrorCode().name());
    }

    @Subscribe
    public void handleFragmentConsumedEvent(final ContentEventFragmentConsumed event) {
        // Throws IllegalStateException if no session-starting event has created the reporter yet.
        Preconditions.checkState(mVideoFragmentReporter != null, "mVideoFragmentReporter should be created before");
        mVideoFragmentReporter.onFragmentConsumed(event);
    }

    @Subscribe
    public void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded event) {
        Preconditions.checkState(mVideoFragmentReporter != null, "mVideoFragmentReporter should be created before");

        final FragmentInformationHolder holder = event.getFragmentInformationHolder();
        // The WAN state is sampled again on every downloaded fragment.
        boolean isOnWan = mNetworkConnectionManager.hasWANConnection();

        boolean nextWanFlag = isOnWan;

        // A report goes out only when the WAN state changes. For example, off WAN then on WAN
        // reports once, with the chunk index and media quality, and further fragments on WAN
        // report nothing.
        if (mIsDownloadingOverWan != isOnWan) {
            mReporter.reportWanUsage(holder.getChunkIndex(), getMediaQualityName());
            mIsDownloadingOverWan = isOnWan; // remember the current WAN state to detect the next change
        }
        // The counter gets the current state, which is the value just stored in
        // mIsDownloadingOverWan.
        mWanTracker.onFragmentDownloaded(nextWanFlag);
        if (holder.isVideo()) {
            // report DownloadedVideoFragment as QoS metrics
            mVideoFragmentReporter.onFragmentDownloaded(event);
            // A fragment that is neither video nor audio updates neither percentage, but progress
            // is still reported. For example, video at 40 and audio at 25 reports 25.
            mVideoDownloadCompletionPercent = event.getDownloadPercentage();
        } else if (holder.isAudio()) {
            mAudioDownloadCompletionPercent = event.getDownloadPercentage();
        }

        /* Min of video and audio downloads. */
        mReporter.reportDownloadProgress(Math.min(mVideoDownloadCompletionPercent, mAudioDownloadCompletionPercent));
        /* Raise a alarm if the time taken to download the fragment exceeds {@code mFragmentDownloadTimeReportingThreshold} */
        final TimeSpan fragmentDownloadTime = new TimeSpan(event.getDownloadTimeInNanos());
        /* The absolute url is reported as well to correlate the url and the time taken to download that url */
        if (mFragmentDownloadTimeReportingThreshold.compareTo(fragmentDownloadTime) <= 0
                && holder.getAbsoluteUrl() != null) {
            // compareTo <= 0 means the threshold is not above the download time, so a download
            // exactly at the threshold counts. A fragment without an absolute URL is never
            // reported as slow.
            mReporter.reportSlowFragmentDownload(holder.getAbsoluteUrl(), fragmentDownloadTime.getTotalMilliseconds());
        }
        // After a successful fragment download, reset the retriable error event throttle.
        mRetriableErrorEventThrottle.reset();
    }

    @Subscribe
    public void handleFragmentRequestedEvent(final ContentEventFragmentRequested event) {
        final FragmentInformationHolder holder = event.getFragmentInformationHolder();

        /* Only video fragments are reported here. */
        if (holder.isVideo()) {
            /*
            * Bitrate is converted to kilobits per second (kbps).
            */
            final long bitrateInKbps = (long) DataUnit.BITS.toKiloBits(holder.getBitrate());
            // Sent for every requested video fragment, not only the first one.
            mReporter.reportCurrentBitrateKbps(bitrateInKbps);

            // Record DownloadStart Metrics if necessary
            if (mDownloadStartedEventSent.compareAndSet(false, true)) {
                // True when the first requested video fragment has a nonzero chunk index. For
                // example, chunk 0 gives false.
                final boolean isStartBitrateSuccessful = (holder.getChunkIndex() != 0);
                String streamingInformationToReport;
                // Precache sessions report the literal "Precache". Other sessions report the
                // stream selections and the QoS note joined by " | ".
                if (mContext.getSessionType() == ContentSessionType.CONTENT_CACHE) {
                    streamingInformationToReport = "Precache";
                } else {
                    final StringBuilder sb = new StringBuilder();
                    sb.append(String.format("%s | %s", mContext.getStreamSelections().toString(), mQosNote));
                    streamingInformationToReport = sb.toString();
                }
                mReporter.reportDownloadStartMetrics(isStartBitrateSuccessful, mDownloadStartTime, streamingInformationToReport);
            }
        }
    }


    /**
     * Subscribes to the {@link RetriableContentEventError} event. The {@code RetriableContentEventError} will be processed only if
     * {@link #mRetriableErrorEventThrottle} has been set to allow it through.
     *
     * @param event
     *            {@link RetriableContentEventError} to process.
     */
    @Subscribe
    public void handleRetriableErrorEvent(final RetriableContentEventError event) {
        // A report needs the throttle's permission, and onEvent records each one let through. A
        // denied error is dropped completely, not delayed.
        if (mRetriableErrorEventThrottle.shouldSendEvent()) {
            mRetriableErrorEventThrottle.onEvent();
            // The error name carries the retry count, for example "NETWORK_ERROR (tryCount = 3)".
            processError(event, String.format("%s (tryCount = %d)", event.getErrorCode(), event.getRetryCount()));
        }
    }

    @Subscribe
    public void handleSecondaryDownloadEligibilityStateChangedEvent(final ContentEventSecondaryDownloadEligibilityStateChanged event) {
        // Only acts when secondary downloads become disallowed for a reason other than a seek.
        if (!event.stateChangeDueToSeek() && !event.areSecondaryDownloadsAllowed()) {
            // Report cancelled downloads, except those cancelled by a seek.
            final int errorSeverity = event.isLastCancellation() ? 3 : 4;
            // Each cancelled request is reported separately with its URL, at severity 3 for the
            // last cancellation and 4 otherwise. An empty list reports nothing.
            for (final DownloadRequest cancelledDownloadRequest : event.getCancelledRequests()) {
                mReporter.reportError("SecondaryDownloadCancelled", null, cancelledDownloadRequest.getUrl(), errorSeverity);
            }
        }
    }

    @Subscribe
    public void handleSessionStartingEvent(final ContentEventSessionStarting event) {
        // Stored first, because the steps below and later handlers read it.
        mContext = event.getContext();

        if (mReporter.isAudioTrackSwitching()) {
            // A null audio language is reported as "unknown".
            final String audioLanguage = MoreObjects.firstNonNull(mContext.getStreamSelections().getAudioStream().getLanguage(), "unknown");
            final String enteredUrlSessionId = event.getContext().getContentUrl().getSessionId();
            mReporter.handleAudioTrackSwitch(audioLanguage, enteredUrlSessionId);
        }

        if (mReporter.isAudioAdaptationSetSwitching()) {
            final StreamSelections updatedStreamSelections = mContext.getStreamSelections();
            final StreamIndex newAudioStream = updatedStreamSelections.getAudioStream();
            // Reports the new audio stream's FourCC and the bitrate of the starting audio quality
            // level.
            mReporter.handleAudioAdaptationSetSwitch(
                    newAudioStream.getFourCC(),
                    updatedStreamSelections.getStartAudioQualityLevel().getBitrate());
        }

        mReporter.setDuration(mContext.getDuration());

        final ContentUrl initialContentUrl = event.getInitialUrl();
        mReporter.setInitialCdnConnection(
                initialContentUrl.getSessionId(),
                initialContentUrl.getCdnName(),
                initialContentUrl.getUrl(),
                initialContentUrl.getOrigin());

        // Live sessions take the buffer size from the live config, others from the
        // smooth-streaming config; both use the session heuristics.
        final double bufferSizeSeconds = mContext.getSpecification().isLiveStream() ?
                mLiveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(mContext.getHeuristics()) :
                mSmoothStreamingConfig.getStreamingFutureBufferSizeSeconds(mContext.getHeuristics());
        // Seconds become milliseconds. For example, 30.0 gives 30000.
        long maxBufferFullnessMillis = TimeSpan.fromSeconds(bufferSizeSeconds).getTotalMilliseconds();
        mSmoothStreamingReporter.setMaxBufferFullnessMillis(maxBufferFullnessMillis);

        if (mContext.getSpecification().isLiveStream()) {
            // Live sessions report video fragments when they reach the renderer; other sessions
            // report them when downloaded.
            mVideoFragmentReporter = new SubmittedToRendererVideoFragmentReporter(mSmoothStreamingReporter);
        } else {
            mVideoFragmentReporter = new DownloadedVideoFragmentReporter(mSmoothStreamingReporter);
        }
    }

    @Subscribe
    public void handleStopEvent(final ContentEventStopDownloading event) {
        // Record DownloadSession metrics only if the download start metrics have been sent
        if (mDownloadStartedEventSent.get()) {
            // If downloading stops before any video fragment was requested, no session metric or
            // session end is reported.
            TimeSpan downloadSessionEndTimeStampNanoSec = new TimeSpan(event.getEpochTimeInNanos());
            mReporter.reportDownloadSessionMetric(mDownloadStartTime, downloadSessionEndTimeStampNanoSec, mWanTracker.getNotes());
            mSmoothStreamingReporter.reportSessionEnd(downloadSessionEndTimeStampNanoSec);
        }
    }

    @Override
    public void release() {
        // Unregistered before the base class releases, which reverses bind's order.
        mLowMemReceiver.unregister();
        super.release();
    }

    /**
     * Sets the audio language used for reporting.
     */
    public void setAudioLanguage(@Nullable String language) {
        // Requires bind to have set the reporter.
        mReporter.setAudioLanguage(language);
    }

    public void setContentSessionType(@Nonnull final ContentSessionType sessionType) {
        Preconditions.checkNotNull(sessionType);
        // An unmapped session type yields null, which is forwarded as the delivery type.
        final DeliveryType deliveryType = CONSUMPTION_TYPE_MAP.get(sessionType);
        mReporter.setDeliveryType(deliveryType);
    }

    /**
     * Sets a QoS note that is included in the download start metrics.
     */
    public void setQosNote(@Nullable final String qosNote) {
        // Read only when the start metrics are sent at the first video fragment request, so a
        // later value is not included.
        mQosNote = qosNote;
    }
}
