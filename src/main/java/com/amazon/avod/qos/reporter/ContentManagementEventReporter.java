/*
 * Turns download, error, licensing-adjacent and stream-switch notifications into QoS metrics, each
 * built from getMetricsBuilder() and sent with reportMetric from EventReporterBase. Per-session
 * state lives in the reporter context attached by initialize, which the factory calls right after
 * construction: download percentage, the download-started flag, error count, CDN info and the
 * audio switch contexts. A DurationTimer started by reportDownloadStartMetrics supplies the
 * elapsed times for the finish, abandon, ready-to-watch and session metrics, so those calls give
 * meaningful durations only after it. The two switch handlers require the matching switching flag
 * in the context and mark the switch finished once the metric is sent.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.QoSConfig;
import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.AudioAdaptationSetSwitchContext;
import com.amazon.avod.qos.model.internal.StreamSwitchContext;
import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.amazon.avod.util.QALog.QAEvent;
import com.amazon.avod.util.QALog.QAMetric;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports metrics related to content management, such as download progress, download errors and stream switches.
 */
public class ContentManagementEventReporter extends EventReporterBase {
    /**
     * Sentinel meaning no ready-to-watch time has been recorded yet; sendReadyToWatchMetric and
     * reportDownloadSessionMetric compare mReadyToWatchTime against it.
     */
    private static final long UNINITIALIZED_TIME_VALUE = 0L;
    private static final String INITIAL_LOAD_ABANDONED_NOTE = "Initial load";
    private static final String SLOW_FRAGMENT_DOWNLOAD_FORMAT = "Fragment download took %d ms";
    private static final String SLOW_FRAGMENT_DOWNLOAD_SUBTYPE = "SlowFragmentDownload";
    private final DurationTimer mDownloadTimer;
    private final String mServerConfigVersion;
    private long mReadyToWatchTime = UNINITIALIZED_TIME_VALUE;
    /**
     * Progress is reported in 25-point steps; mNextReportInterval holds the next threshold and
     * moves up one step per report. Example: 10 sends nothing, 30 sends and moves it to 50, 60
     * sends and moves it to 75. A jump from 10 straight to 80 sends once and moves it only to 50,
     * so later calls at 80 or above keep sending until the threshold passes them.
     */
    private static final double AMOUNT_DOWNLOADED_REPORT_INTERVAL = 25.0;
    private double mNextReportInterval = AMOUNT_DOWNLOADED_REPORT_INTERVAL;

    public ContentManagementEventReporter(
            @Nonnull final QoSConfig qosConfig,
            @Nonnull final QoSMetricEventSender metricEventSender) {
        super(metricEventSender);
        // One timer per reporter; its start is set only by reportDownloadStartMetrics.
        mDownloadTimer = new DurationTimer();
        // Read once here and sent as the download parameters of every DownloadSession metric.
        mServerConfigVersion = qosConfig.getReportingConfigVersion();
    }

    /**
     * Gates the cancel, pause and progress metrics so that they are sent only for downloads.
     */
    private boolean isDeliveryTypeDownload() {
        return getReporterContext().getDeliveryType() == DeliveryType.DOWNLOAD;
    }

    /**
     * when the HLS audio data source switches from one media playlist to another (QOS event AudioBitrateChange)
     **/
    public void handleAudioAdaptationSetSwitch(final String newAdaptationSetName, final int newBitrate) {
        // Throws IllegalArgumentException when no audio adaptation set switch is in progress, so
        // callers should check isAudioAdaptationSetSwitching first.
        Preconditions.checkArgument(isAudioAdaptationSetSwitching());

        // The context holds the state before the switch (old bitrate, old set, cause); the new
        // values come from the arguments.
        AudioAdaptationSetSwitchContext audioAdaptationSetSwitchContext = getReporterContext().getAudioAdaptationSetSwitchContext();

        final String cause = audioAdaptationSetSwitchContext.getCause();
        final int bitrate = audioAdaptationSetSwitchContext.getBitrate();
        final String adaptationSetName = audioAdaptationSetSwitchContext.getAdaptationSetName();
        final String streamSelectionParams = audioAdaptationSetSwitchContext.getStreamSelectionParams();

        // A QA log entry carrying the same old and new values is sent before the QoS metric.
        QALog.newQALog(QAEvent.PLAYBACK_AUDIO_BITRATE_CHANGED)
            .addMetric(QAMetric.CAUSE, cause)
            .addMetric(QAMetric.OLD_QUALITY, bitrate)
            .addMetric(QAMetric.NEW_QUALITY, newBitrate)
            .addMetric(QAMetric.OLD_ADAPTATION_SET, adaptationSetName)
            .addMetric(QAMetric.NEW_ADAPTATION_SET, newAdaptationSetName)
            .addMetric(QAMetric.NOTE, streamSelectionParams)
            .send();

        final MetricsBuilder builder = getMetricsBuilder();
        builder
            .eventSubtype(cause)
            .fromBitrate(bitrate)
            .fromAdaptationSet(adaptationSetName)
            .toBitrate(newBitrate)
            .toAdaptationSet(newAdaptationSetName)
            .note(streamSelectionParams);

        // The switch is marked finished in the context only after its values have been read and
        // reported.
        reportMetric(QoSMetric.AudioBitrateChange, builder);
        getReporterContext().finishAudioAdaptationSetSwitching();
    }

    /**
     * when an audio track changes (QOS event Stream Switch)
     **/
    public void handleAudioTrackSwitch(final String newAudioTrackId, final String newUrlSetId) {
        // Throws IllegalArgumentException unless the context says an audio track switch is in
        // progress.
        Preconditions.checkArgument(isAudioTrackSwitching());

        final StreamSwitchContext audioTrackSwitchContext = getReporterContext().getStreamSwitchContext();

        // Locale.US keeps the text format the same whatever the device locale is.
        final String streamSwitchDescription = String.format(Locale.US,
                "SwitchStream from: %s, audiotrackid: %s, to: %s, audiotrackid: %s",
                audioTrackSwitchContext.getLanguage(),
                audioTrackSwitchContext.getOldAudioTrackId(),
                newAudioTrackId,
                audioTrackSwitchContext.getNewAudioTrackId());

        reportStreamSwitch(TimeSpan.now(), streamSwitchDescription, newUrlSetId);
        // Marks the track switch finished in the context after the stream switch metric has been
        // sent.
        getReporterContext().finishAudioTrackSwitch();
    }

    public boolean isAudioAdaptationSetSwitching() {
        return getReporterContext().isAudioAdaptationSetSwitching();
    }

    public boolean isAudioTrackSwitching() {
        return getReporterContext().isAudioTrackSwitching();
    }

    @VisibleForTesting
    boolean isDownloadComplete() {
        // Exact float comparison, so this is true only when 100.0 was stored; any lower value,
        // such as 99.9, counts as incomplete.
        return getReporterContext().getDownloadPercentage() == 100.0F;
    }

    /**
     * Reports event when an exception occurs during downloading content, along with the URL of the resource that failed to download.
     */
    public void onError(@Nonnull final String errorType, @Nullable final String errorDetail, final int errorSeverity, final String errorDescription, @Nullable final String url) {
        // Only severities of 2 or less count toward the context's error count; severity 4, used by
        // reportLowMemory, is reported but not counted.
        if (errorSeverity <= 2) {
            getReporterContext().incrementErrorCount();
        }

        final MetricsBuilder builder = getMetricsBuilder();
        builder.errorMessage(errorDetail)
               .errorSeverity(errorSeverity)
               .eventSubtype(errorType)
               .note(errorDescription)
               .url(url);

        // The trailing flag passed to reportMetric is true only when a URL accompanies the error.
        reportMetric(QoSMetric.DownloadException, builder, null != url);
    }

    public void reportCdnSwitch(final String cdnName, final String previousCdnName, final String newCdnName, final String eventDetails, final String context) {
        // The CDN switch is sent by event name with eventDetails, then a session report follows;
        // the context's CDN info is updated only after both have been sent.
        reportMetric(QOSEventName.CDNSwitch.name(), null, TimeSpan.now(), eventDetails, null);

        reportSession(TimeSpan.now());

        getReporterContext().setCdnInfo(
                cdnName,
                previousCdnName,
                newCdnName,
                context);
    }

    /**
     * Reports the content store type as an information event.
     *
     * @param note the content store type
     */
    public void reportContentStoreEvent(@Nonnull final String note) {
        // A null note throws NullPointerException with the message "contentStoreType" before any
        // metric is built.
        Preconditions.checkNotNull(note, "contentStoreType");
        final MetricsBuilder builder = getMetricsBuilder();
        builder.eventSubtype("ContentStoreType").note(note);
        reportMetric(QoSMetric.Information, builder);
    }

    public void reportCurrentBitrateKbps(final long kbps) {
        // Only updates the context; no metric is sent here.
        getReporterContext().updateCurrentBitrateKbps(kbps);
    }

    public void reportDownloadCancelled() {
        // Sent only for downloads that have not reached exactly 100 percent.
        if (!isDownloadComplete() && isDeliveryTypeDownload()) {
            reportMetric(QoSMetric.DownloadCancelled, getMetricsBuilder());
        }
    }

    /**
     * Reports the end of a download, whether it completed or not.
     */
    public void reportDownloadFinished(@Nonnull final TimeSpan finishTime, final String status, final boolean isDownloadComplete) {
        final MetricsBuilder builder = getMetricsBuilder();
        // The duration runs from the start time set by reportDownloadStartMetrics up to
        // finishTime.
        builder
                .eventDuration(mDownloadTimer.elapsedMillisUntil(finishTime))
                .note(status);
        // The caller's flag, not the stored percentage, chooses between the "DownloadComplete" and
        // "DownloadInComplete" subtypes.
        if (isDownloadComplete) {
            builder.eventSubtype("DownloadComplete");
        } else {
            builder.eventSubtype("DownloadInComplete");
        }

        reportMetric(QoSMetric.DownloadCompletion, builder);
    }

    public void reportDownloadPaused() {
        if (!isDownloadComplete() && isDeliveryTypeDownload()) {
            reportMetric(QoSMetric.DownloadPaused, getMetricsBuilder());
        }
    }

    public void reportDownloadProgress(final int percentComplete) {
        // An out-of-range value is rejected here, but the threshold check below still compares the
        // raw argument.
        setDownloadPercentage(percentComplete);

        if ((percentComplete >= mNextReportInterval) && isDeliveryTypeDownload()) {
            mNextReportInterval += AMOUNT_DOWNLOADED_REPORT_INTERVAL;
            reportMetric(QoSMetric.AmountDownloaded, getMetricsBuilder());
        }
    }

    public void reportDownloadSessionMetric(@Nullable final TimeSpan startTime, @Nonnull final TimeSpan endTime, final String error) {
        final MetricsBuilder metricsBuilder = getMetricsBuilder();
        // The session start is first set from the timer as a fallback and is replaced below
        // whenever the caller supplies startTime.
        metricsBuilder.sessionEndTime(endTime.getTotalMilliseconds())
                      .sessionStartTime(mDownloadTimer.elapsedMillisUntil(TimeSpan.ZERO))
                      .downloadParameters(mServerConfigVersion)
                      .note(error);
        if (null != startTime) {
            metricsBuilder.sessionStartTime(startTime.getTotalMilliseconds());
        }
        // The buffer-full time is added only once sendReadyToWatchMetric has recorded a value.
        if (UNINITIALIZED_TIME_VALUE != mReadyToWatchTime) {
            metricsBuilder.playbackBufferFullTimeSec(mReadyToWatchTime);
        }

        reportMetric(QoSMetric.DownloadSession, metricsBuilder);
    }

    public void reportDownloadStartMetrics(final boolean download, @Nonnull final TimeSpan startTime, final String attemptedBandwidth) {
        // The flag lives in the shared context, so only the first call per context sends
        // DownloadStart and starts the timer; later calls, resumes included, change nothing.
        if (getReporterContext().getDownloadStarted()) {
            return;
        }

        getReporterContext().setDownloadStarted(true);
        mDownloadTimer.setStartTime(startTime);

        // A true download argument gives the "ResumeDownload" subtype and false gives
        // "StartDownload"; attemptedBandwidth goes into the note.
        final String eventSubtype = download ? "ResumeDownload" : "StartDownload";
        final MetricsBuilder builder = getMetricsBuilder()
                .eventSubtype(eventSubtype)
                .note(attemptedBandwidth);

        reportMetric(QoSMetric.DownloadStart, builder);
    }

    public void reportInitialLoadAbandoned(@Nonnull final TimeSpan finishTime) {
        final MetricsBuilder builder = getMetricsBuilder();
        builder
                .eventDuration(mDownloadTimer.elapsedMillisUntil(finishTime))
                .note(INITIAL_LOAD_ABANDONED_NOTE);
        // Sent as a DownloadCancelled metric, told apart from user cancels by the "Initial load"
        // note and the timed duration.
        reportMetric(QoSMetric.DownloadCancelled, builder);
    }

    @Override
    public void reportLowMemory() {
        // Low memory goes through onError with severity 4, no detail, no description and no URL,
        // so it is not added to the error count.
        onError("LowMemory", null, 4, null, null);
    }

    public void reportSlowFragmentDownload(final String url, final long downloadTime) {
        final MetricsBuilder builder = getMetricsBuilder();

        // The message is formatted with Locale.US; a downloadTime of 1500 gives "Fragment download
        // took 1500 ms", and the same value is sent as the event duration.
        builder.errorMessage(String.format(Locale.US, SLOW_FRAGMENT_DOWNLOAD_FORMAT, downloadTime))
               .errorSeverity(4)
               .eventDuration(downloadTime)
               .eventSubtype(SLOW_FRAGMENT_DOWNLOAD_SUBTYPE)
               .url(url);

        reportMetric(QoSMetric.DownloadException, builder);
    }

    public void reportStreamSwitch(final TimeSpan eventDuration, final String eventDescription, final String urlSetId) {
        final MetricsBuilder builder = getMetricsBuilder();

        // A null eventDuration is sent as a null duration rather than zero.
        builder.eventDuration(null != eventDuration ? eventDuration.getTotalMilliseconds() : null)
               .note(eventDescription)
               .newUrlSetId(urlSetId)
               .sourceEventType(QOSEventName.MultiTrackAudio.name());

        reportMetric(QoSMetric.StreamSwitch, builder);
    }

    public void reportWanUsage(final int downloadDuration, final String attemptDetails) {
        final MetricsBuilder builder = getMetricsBuilder();
        // The download duration goes into the fromTimecode field of a StreamingBitrateChange
        // metric, with attemptDetails as the note.
        builder.note(attemptDetails)
               .fromTimecode(downloadDuration);
        reportMetric(QoSMetric.StreamingBitrateChange, builder);
    }

    public void sendReadyToWatchMetric(@Nonnull final TimeSpan readyTime) {
        // Only the first call records the time and sends ReadyToWatch; later calls do nothing
        // while the stored value differs from the sentinel.
        if (UNINITIALIZED_TIME_VALUE == mReadyToWatchTime) {
            mReadyToWatchTime = mDownloadTimer.elapsedMillisUntil(readyTime);

            MetricsBuilder builder = getMetricsBuilder();
            builder.eventDuration(mReadyToWatchTime);

            reportMetric(QoSMetric.ReadyToWatch, builder);
        }
    }

    public void setDownloadPercentage(final float decimalPercentComplete) {
        // The bounds are inclusive, so 0 and 100 are accepted; a value such as -1 or 101 is logged
        // and the stored percentage stays as it was.
        if ((decimalPercentComplete >= 0.0F)
            && (decimalPercentComplete <= 100.0F)) {
            getReporterContext().setDownloadPercentage(decimalPercentComplete);
        } else {
            DLog.warnf("Qos got an unexpected error percentage %s, ignoring", decimalPercentComplete);
        }
    }
}
