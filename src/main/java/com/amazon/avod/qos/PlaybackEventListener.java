/*
 * Turns playback events posted on a transport into calls on a PlaybackEventReporter, adding
 * formatting, filtering and deduplication on the way. bind stores the reporter, subscribes the
 * listener through the base class and registers the HDMI and low-memory receivers with that
 * reporter; release unregisters them. Every handler dereferences the reporter, so bind must run
 * before any event arrives. Two pieces of state span events: a volatile flag, raised by a restart
 * of type 3 and cleared by a playback start, that mutes buffer reporting in between, and the last
 * error reported, kept for dropping repeats. Playback start is reported on the executor, and the
 * two seek handlers lock the listener.
 */
package com.amazon.avod.qos;

import android.content.Context;

import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.playback.LiveLanguageConfig;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.event.AudioQualityChangeEvent;
import com.amazon.avod.playback.event.CacheStatusEvent;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.event.PlaybackRightsValidatedEvent;
import com.amazon.avod.playback.event.VideoQualityChangeEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.BufferStopEvent;
import com.amazon.avod.playback.event.playback.LiveManifestRefreshEvent;
import com.amazon.avod.playback.event.playback.LowFpsEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackErrorEvent;
import com.amazon.avod.playback.event.playback.PlaybackPerformanceEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.PlaybackStopEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekEndEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.event.playback.StatusEvent;
import com.amazon.avod.playback.event.playback.SubtitleEngineShutdownEvent;
import com.amazon.avod.playback.smoothstream.RestartBeginEvent;
import com.amazon.avod.qos.internal.HdmiReceiver;
import com.amazon.avod.qos.internal.LowMemoryReceiver;
import com.amazon.avod.qos.listeners.QosEventListenerBase;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the Adapter for {@link PlaybackEventTransport} to the IRL classes {@link PlaybackEventReporter}.
 */
public class PlaybackEventListener extends QosEventListenerBase {
    // Instance variable to track if live key rotation restart is pending or not
    private volatile boolean mIsLiveKeyRotationRestartPending = false;

    //Severity Level
    private final ErrorReportingConfiguration mErrorConfig;

    //Error reporting config
    private final ErrorReportingConfiguration.ErrorReportingConfig mErrorReportingConfig;

    //Executor
    private final ExecutorService mExecutor;

    //low memory receiver
    private final LowMemoryReceiver mLowMemReceiver;

    //hdmi receiver
    private final HdmiReceiver mHdmiReceiver;

    /**
     * Null until bind assigns it; each handler and both setters call through it without a null
     * check.
     */
    private PlaybackEventReporter mReporter;

    //Save playback error event so we can avoid logging duplicated events
    private volatile PlaybackErrorEvent mCachedPlaybackErrorEvent;

    /**
     * Takes every collaborator directly, so receivers and configs can be replaced in tests; only
     * the reporting config is null-checked here.
     */
    @VisibleForTesting
    PlaybackEventListener(@Nonnull final ErrorReportingConfiguration errorConfig,
                          @Nonnull final ExecutorService executor,
                          @Nonnull final HdmiReceiver hdmiReceiver,
                          @Nonnull final LowMemoryReceiver lowMemReceiver,
                          @Nonnull final ErrorReportingConfiguration.ErrorReportingConfig errorReportingConfig) {
        mErrorConfig = errorConfig;
        mExecutor = executor;
        mHdmiReceiver = hdmiReceiver;
        mLowMemReceiver = lowMemReceiver;
        // Throws NullPointerException with the given message if the config is null, so
        // construction fails before any event is handled.
        mErrorReportingConfig = Preconditions.checkNotNull(errorReportingConfig, "errorReportingConfig");
    }

    public PlaybackEventListener(@Nonnull final ExecutorService executor, @Nonnull final Context context) {
        // Builds fresh receivers from the context and uses the shared reporting-config instance,
        // then delegates to the full constructor.
        this(new ErrorReportingConfiguration(),
             executor,
             new HdmiReceiver(context),
             new LowMemoryReceiver(context),
             ErrorReportingConfiguration.ErrorReportingConfig.getInstance());
    }

    private String getLanguageCode(final String serviceProvidedLanguageCode) {
        // Looks the service-provided code up in the live-language mapping; a code with no entry
        // (or a null code, if the map allows it) yields null here.
        String preferredLanguageCode = LiveLanguageConfig.getInstance().getLanguageCodeMapping().get(serviceProvidedLanguageCode);

        if (preferredLanguageCode == null) {
            // Unmapped codes fall back to the literal "unknown", so the reporter never receives
            // null from this helper.
            preferredLanguageCode = "unknown";
        }
        return preferredLanguageCode;
    }

    /**
     * Record audio quality change events and send it to QoS
     * @param event
     */
    @Subscribe
    public void audioQualityChangeEvent(final AudioQualityChangeEvent event) {
        // The flag is true only when the format is exactly AC_3_5_1; any other format, including
        // other multichannel formats, sets it false.
        mReporter.setIsDolbyDigitalPlusStream(event.getAudioFormat() == AudioFormat.AC_3_5_1);
    }

    /**
     * Bind the given {@link PlaybackEventTransport} to this listener.
     *
     * @param transport The transport that provides input
     *                  for this listener.
     * @param reporter The reporter.
     */
    public void bind(@Nonnull final PlaybackEventTransport transport, @Nonnull final PlaybackEventReporter reporter) {
        // Assigned before subscribing so that any event delivered as soon as super.bind returns
        // finds a reporter.
        mReporter = reporter;
        super.bind(transport);
        // Both receivers get the same reporter the handlers use; release undoes these
        // registrations.
        mHdmiReceiver.register(mReporter);
        mLowMemReceiver.register(mReporter);
    }


    /**
     * Record cache status event and send it to QoS
     * @param event
     */
    @Subscribe
    public void cacheStatusEvent(final CacheStatusEvent event) {
        final StringBuilder extraInfo = new StringBuilder();

        // The requested start time decides whether an existing record counts as a hit for this
        // request.
        final TimeSpan requestedStartTime = event.getVideoSpec().getStartTime();
        final CacheRecord cacheRecord = event.getRecord();

        final String eventName;
        if (cacheRecord != null) {
            // When a record exists, its string form prefixes the extra info, separated by a pipe.
            extraInfo.append(cacheRecord).append("|");
            // A record that begins somewhere other than the requested start is reported this way
            // whatever its cache state.
            if (!cacheRecord.beginsAtTimestamp(requestedStartTime)) {
                eventName = "CachedAtOtherStartPoint";
            } else {
                // For a record at the right start point, the cache state picks the name; any state
                // other than fully cached or in progress counts as suggested but not cached.
                switch (cacheRecord.getCacheState()) {
                    case FULLY_CACHED:
                        eventName = "FullyCached";
                        break;
                    case IN_PROGRESS:
                        eventName = "PartiallyCached";
                        break;
                    default:
                        eventName = "SuggestedButNotCached";
                        break;
                }
            }
        } else {
            // No record at all means a plain miss, and the extra info then holds only the
            // requested start time.
            eventName = "CacheMiss";
        }

        extraInfo.append("Requested start time = ")
                .append(requestedStartTime);

        // For example, a fully cached record at the requested start produces event name
        // "FullyCached" with extra info "<record>|Requested start time = <time>".
        mReporter.reportMetric(QOSEventName.WhisperCache.name(), eventName, null, extraInfo.toString(), null);
    }


    /**
     * Handle a playback end seek event.
     *
     * @param endSeekEvent The end seek event.
     */
    @Subscribe
    public void endSeekEvent(final SeekEndEvent endSeekEvent) {
        // Locks the same monitor as startSeekEvent, so a seek end is never reported while a seek
        // start is being reported.
        synchronized (this) {
            mReporter.reportSeekEnd(endSeekEvent.getTargetSeekTime(), endSeekEvent.getEpochTimeStamp());
        }
    }

    /**
     * Handles a playback error event.
     *
     * @param event The playback error event.
     */
    @Subscribe
    public void errorEvent(final PlaybackErrorEvent event) {
        final MediaException me = event.getPlaybackException();
        final String errorMessage = me.toString();

        // Severity comes from the error config, using the exception, the retriable flag and the
        // HTTP error code.
        final int severity =
            this.mErrorConfig.getSeverityFor(me, event.isRetriable(), event.getHttpErrorCode());

        final boolean isDupeFatal = this.mErrorReportingConfig.shouldDedupeFatalErrorEvents();
        // An event is dropped only when dedupe is enabled, its severity is 2 or lower and it
        // equals the last reported event; repeats with higher severity are always reported.
        if (isDupeFatal
                && severity <= 2
                && event.equals(this.mCachedPlaybackErrorEvent)) {
            /*
             * Only update the cache of the received event if duplicate fatal error filtering is not enabled or the current event
             * is not a fatal error or the current event is not the same as the last reported
             * error.
             */
            return;
        }
        // The cache is refreshed before reporting, so the next identical event with low severity
        // is dropped even if this report throws.
        this.mCachedPlaybackErrorEvent = event;

        // The URL argument is the exception's URL turned into a string with empty-string
        // concatenation, so a null URL becomes the text "null".
        this.mReporter.onPlaybackError(me.getErrorCode(),
                                       event.getEpochTimeStamp(),
                                       severity,
                                       errorMessage,
                                       event.getNote(),
                                       event.getPlaybackException() != null ?
                                       "" + event.getPlaybackException().getUrl() : null);
    }

    @Subscribe
    public void lowFpsEvent(final LowFpsEvent event) {
        // For example, 800 ms rendered against 1000 ms real time yields "Rendered time: 800ms,
        // Real time: 1000ms".
        final String renderDurations =String.format("Rendered time: %sms, Real time: %sms",
                                                    event.getRenderedDuration().getTotalMilliseconds(),
                                                    event.getRealtimeDuration().getTotalMilliseconds());
        // The consecutive count is written as the number of seconds the low frame rate has lasted.
        final String status = String.format("Low FPS for %s consecutive seconds", event.getConsecutiveCount());

        this.mReporter.onLowFps(event.getEpochTimeStamp(), renderDurations, status);
    }

    @Subscribe
    public void onLiveManifestRefreshEvent(final LiveManifestRefreshEvent event) {
        final String seekCauseName = event.getSeekAction().getSeekCause().name();
        final String inCacheRegion = Boolean.toString(event.isInCachedRegion());
        // Combines the seek cause name and the cache-region flag, for example "SeekCause: X | Seek
        // in cache region: true".
        final String additionalInfo = String.format("SeekCause: %s | Seek in cache region: %s", seekCauseName, inCacheRegion);
        this.mReporter.reportLiveManifestRefresh(event.getTargetTime(),
                                                 event.getEpochTimeStamp(),
                                                 event.getManifestRefreshDuration(),
                                                 additionalInfo);
    }

    @Subscribe
    public void onRestartBeginEvent(final RestartBeginEvent event) {
        // Only cause types 0, 11, 4 and 5 are reported; every other restart cause is ignored here.
        switch (event.getCause().getType()) {
            case 0:
            case 11:
                // Both languages go through getLanguageCode, so unmapped languages are sent as
                // "unknown".
                final String oldLocale = getLanguageCode(event.getOldLanguage());
                final String newLocale = getLanguageCode(event.getNewLanguage());

                String oldTrackId = "unknown";
                String newTrackId = "unknown";

                // Only the first audio track id of each spec is reported; an empty list leaves
                // "unknown".
                if (!event.getOldSpec().getAudioTrackIds().isEmpty()) {
                    oldTrackId = event.getOldSpec().getAudioTrackIds().get(0);
                }
                if (!event.getNewSpec().getAudioTrackIds().isEmpty()) {
                    newTrackId = event.getNewSpec().getAudioTrackIds().get(0);
                }

                mReporter.handleAudioTrackSwitchStart(oldLocale,
                                                      newLocale,
                                                      oldTrackId,
                                                      newTrackId);
                break;
            case 4:
            case 5:
                // These cause types report the audio adaptation-set switch instead, with the
                // cause's type string and stream-selection parameters.
                mReporter.handleAudioAdaptationSetSwitchStart(event.getAudioAdaptationSetName(),
                                                              event.getAudioAdaptationSetBitrate(),
                                                              event.getCause().getTypeString(),
                                                              event.getStreamSelectionParams());
                break;
        }
    }

    /**
     * Handle SubtitleEngine.shutdown() event.
     *
     * @param event The subtitle engine shutdown event.
     */
    @Subscribe
    public void onSubtitleEngineShutdownEvent(@Nonnull final SubtitleEngineShutdownEvent event) {
        // Sends the subtitle aggregator's summary once, when the subtitle engine shuts down.
        this.mReporter.reportSubtitlesAggregate(event.getSubtitlesAggregator().getQosSummary());
    }

    /**
     * Handle a pause event.
     *
     * @param pauseEvent The pause event.
     */
    @Subscribe
    public void pauseEvent(final PauseEvent pauseEvent) {
        // Passes both the playback-position time stamp and the wall-clock epoch time stamp.
        this.mReporter.onPause(pauseEvent.getEventTimeStamp(), pauseEvent.getEpochTimeStamp());
    }

    /**
     * Handles a playback launch event.
     *
     * @param event The playback launch event.
     */
    @Subscribe
    public void playbackLaunchedEvent(final PlaybackLaunchedEvent event) {
        //Signal media player start
        this.mReporter.onMediaPlayerStart(event.getEventTimeStamp(), event.getEpochTimeStamp());

        //Log if Prepare was performed on Launch and the surface handling mode we'll be using
        final String prepareEventName = event.wasPreparedAtLaunch() ? "PreinitHit" : "PreinitMiss";

        // Whether prepare happened at launch is filed under the same cache metric as
        // cacheStatusEvent, as a hit or a miss.
        this.mReporter.reportMetric(QOSEventName.WhisperCache.name(), prepareEventName, null, null, null);
        // The surface handling mode goes under the information metric as its enum name.
        this.mReporter.reportMetric(QOSEventName.Information.name(),
                                    "SurfaceHandlingMode",
                                    null,
                                    event.getSurfaceHandlingMode().name(),
                                    null);
    }

    /**
     * Handles playback performance event.
     *
     * @param performanceEvent The playback performance event.
     */
    @Subscribe
    public void playbackPerformanceEvent(final PlaybackPerformanceEvent performanceEvent) {
        final PlaybackPerformanceReport report = performanceEvent.getPlaybackPerformanceReport();
        // Reports with no severity, or no report at all, are dropped, so the reporter only sees
        // degraded performance.
        if (report == null || report.getSeverity() == PlaybackPerformanceReport.PlaybackPerformanceSeverity.NONE) {
            return;
        }
        this.mReporter.onLowPerformanceReported(report, performanceEvent.getEventTimeStamp());
    }

    @Subscribe
    public void playbackRightsValidatedEvent(final PlaybackRightsValidatedEvent rightsValidatedEvent) {
        // Forwards only the authority id from the rights-validated event.
        this.mReporter.onPlaybackAuthorityDetermined(rightsValidatedEvent.getPlaybackAuthorityId());
    }

    @Override
    public void release() {

        //unregister receivers
        this.mLowMemReceiver.unregister();
        // Receivers are unregistered before the base release, in the reverse order of bind's
        // subscribe-then-register.
        this.mHdmiReceiver.unregister();

        super.release();
    }

    @Subscribe
    public void restartPlaybackEvent(@Nonnull final PlaybackRestartEvent event) {
        // restart type 3 marks a live key rotation restart
        if (event.getType() == 3) {
            // Only this restart type sets the flag; other types leave it as it is, so it stays up
            // until the next playback start clears it.
            mIsLiveKeyRotationRestartPending = true;
        }
    }

    /**
     * Handle a resume event.
     *
     * @param resumeEvent The resume event.
     */
    @Subscribe
    public void resumeEvent(final ResumeEvent resumeEvent) {
        // A resume is reported as play, the same reporter call startSeekEvent makes.
        this.mReporter.onPlay(resumeEvent.getEventTimeStamp(), resumeEvent.getEpochTimeStamp());
    }

    /**
     * Set the Audio Language.
     *
     * @param language audio language used during playback.
     */
    public void setAudioLanguage(@Nullable final String language) {
        // A null language is passed through to the reporter unchanged.
        this.mReporter.setAudioLanguage(language);
    }

    /**
     * Set the Delivery Type.
     *
     * @param deliveryType delivery type of the stream
     */
    public void setDeliveryType(@Nonnull final DeliveryType deliveryType) {
        // A null delivery type throws NullPointerException here, before the reporter is touched.
        this.mReporter.setDeliveryType(Preconditions.checkNotNull(deliveryType));
    }

    /**
     * Handle a playback start buffering event.
     *
     * @param startBufferEvent The start buffering event.
     */
    @Subscribe
    public void startBufferEvent(final BufferStartEvent startBufferEvent) {
        // While a live key rotation restart is pending, buffer start is only logged, so buffering
        // caused by the restart stays out of the metrics.
        if (!mIsLiveKeyRotationRestartPending) {
            this.mReporter.reportBufferStart(startBufferEvent.getEventTimeStamp(), startBufferEvent.getEpochTimeStamp(),
                    startBufferEvent.getBufferingAnalysis());
        } else {
            DLog.logf("BufferStartEvent qos reporting is skipped due to live keyrotation restarting pending");
        }
    }

    /**
     * Handle a playback start event.
     *
     * @param startPlaybackEvent The start playback event.
     */
    @Subscribe
    public void startPlaybackEvent(final PlaybackStartEvent startPlaybackEvent) {
        // reset this flag for rotation boundary
        mIsLiveKeyRotationRestartPending = false;

        /*
         * Wrapped in a Runnable so it is reported on the executor.
         */
        this.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The initial playback index is the event's time stamp truncated to whole seconds.
                final long initialPlaybackIndexInSeconds = startPlaybackEvent.getEventTimeStamp().getTotalSeconds();
                final StreamSelections streamSelection = startPlaybackEvent.getStreamSelections();
                // Runs on the executor thread after this handler returns: index first, then the
                // start itself, then renderer status.
                PlaybackEventListener.this.mReporter.onInitialPlaybackIndex(initialPlaybackIndexInSeconds);
                PlaybackEventListener.this.mReporter.onPlaybackStart(startPlaybackEvent.getEventTimeStamp(),
                                                 startPlaybackEvent.getEpochTimeStamp(),
                                                 null,
                                                 startPlaybackEvent.getDeviceCapability(),
                                                 startPlaybackEvent.getRendererInfo(),
                                                 startPlaybackEvent.getRendererScheme(),
                                                 startPlaybackEvent.getDrmScheme(),
                                                 startPlaybackEvent.getHeuristicsSettingsId(),
                                                 startPlaybackEvent.getAudioAdaptationSetSwitchContext(),
                                                 streamSelection.getVideoStream().getFourCC(),
                                                 streamSelection.getAudioStream().getFourCC());
                // Renderer status flags are turned into one reporting string before they are sent.
                PlaybackEventListener.this.mReporter.reportRendererStatus(
                        VideoRenderer.RendererStatusFlags.getReportingString(startPlaybackEvent.getRendererStatusFlags()));
            }
        });
    }

    /**
     * Handle a playback start seek event.
     *
     * @param startSeekEvent The start seek event.
     */
    @Subscribe
    public void startSeekEvent(final SeekStartEvent startSeekEvent) {
        // Under the same lock as endSeekEvent, a seek first reports play and then the seek start,
        // both with the seek's time stamps.
        synchronized (this) {
            this.mReporter.onPlay(startSeekEvent.getEventTimeStamp(), startSeekEvent.getEpochTimeStamp());
            this.mReporter.reportSeekStart(startSeekEvent.getEventTimeStamp(), startSeekEvent.getEpochTimeStamp());
        }
    }

    /**
     * Handle a status event
     * @param statusEvent
     */
    @Subscribe
    public void statusEvent(final StatusEvent statusEvent) {
        // Every status event updates the playback index, in whole seconds.
        this.mReporter.onPlaybackIndex(statusEvent.getEventTimeStamp().getTotalSeconds());

        final RendererPerformanceData performanceData = statusEvent.getRendererPerformanceData();
        // Renderer data is optional; without it only the index and time-stamp updates below are
        // sent.
        if (null != performanceData) {
            final int framesRenderDroppedForStatusEvent = performanceData.getRenderDropNum();
            final long totalFramesRenderDropped = performanceData.getTotalRenderDropNum();
            final double averagePlayerFrameRate = performanceData.getAverageFramesPerSecond();

            // Sends the drops for this interval, the running total of drops and the average frames
            // per second.
            this.mReporter.onPerformanceDataReported(framesRenderDroppedForStatusEvent, totalFramesRenderDropped, averagePlayerFrameRate);
        }
        /*
         * Forward the timestamp to the event reporter.
         */
        final TimeSpan timeStamp = statusEvent.getEpochTimeStamp();
        // The same epoch time stamp drives both the playback update and the periodic session
        // update.
        this.mReporter.onPlaybackUpdate(timeStamp);
        this.mReporter.onPeriodicPlaybackSession(timeStamp);
    }

    @Subscribe
    public void stopBufferEvent(final BufferStopEvent bufferStopEvent) {
        // Mirrors startBufferEvent: a pending key rotation restart mutes buffer end as well, so
        // starts and ends stay paired.
        if (!mIsLiveKeyRotationRestartPending) {
            this.mReporter.reportBufferEnd(bufferStopEvent.getEventTimeStamp(), bufferStopEvent.getEpochTimeStamp());
        } else {
            DLog.logf("BufferStopEvent qos reporting is skipped due to live keyrotation restarting pending");
        }
    }

    /**
     * Handle a stop playback event.
     * @param stopPlaybackEvent The stop playback event.
     */
    @Subscribe
    public void stopPlaybackEvent(final PlaybackStopEvent stopPlaybackEvent) {
        // One time stamp is used for both calls, so the stop and the session report agree.
        final TimeSpan epochTimeStamp = stopPlaybackEvent.getEpochTimeStamp();

        //Tell reporter the playback session has stopped:
        this.mReporter.onPlaybackStop(epochTimeStamp);

        //Report the session event:
        this.mReporter.reportSession(epochTimeStamp);
    }

    @Subscribe
    public void videoQualityChangeEvent(final VideoQualityChangeEvent qualityChangeEvent) {
        // The raw bitrate is read as bits per second and wrapped in a DataRate before being
        // reported.
        this.mReporter.onBitrateChange(new DataRate(qualityChangeEvent.getBitrate(), DataUnit.BITS));
    }
}
