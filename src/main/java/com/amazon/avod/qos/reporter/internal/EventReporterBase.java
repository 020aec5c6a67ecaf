/*
 * Sends QoS reports built on one shared ReporterContext through one QoSMetricEventSender. Each
 * report starts from getMetricsBuilder, which pre-fills the referrer. The caller fills the event
 * fields, and sendMetric then adds the context's common metrics and hands the builder to the
 * sender under the context's application session id. initialize must run before any method that
 * reads the context; until then the context field is null and those calls throw
 * NullPointerException. Error reports go through processErrorEvent. For severity 2 or lower it
 * also counts the error on the context and raises a separate fatal playback event.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.internal.LowMemoryReporter;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.DeliveryType;
import com.amazon.avod.qos.metadata.QOSMetaData;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.ReporterContext;
import com.amazon.avod.util.DLog;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base implementation for various subsets of QoS reporters. This class supports universal configuration (shared
 * by several different QoS reporter types).
 */
public abstract class EventReporterBase implements LowMemoryReporter {

    /**
     * Destination of every metric; it is checked non-null once in the constructor and never
     * replaced.
     */
    private final QoSMetricEventSender mSender;
    /**
     * Per-session state shared by every report; it stays null until initialize is called.
     */
    private ReporterContext mReporterContext;
    /**
     * Null by default; getMetricsBuilder copies it into every new builder, so a change affects
     * only builders created afterwards.
     */
    private String mPlaybackReferrer = null;

    public EventReporterBase(@Nonnull final QoSMetricEventSender sender) {
        mSender = Preconditions.checkNotNull(sender, "sender");
    }

    /**
     * Every report passes through here. Common metrics are added at send time, so each event
     * carries the context's state as it is at that moment, and the flag decides whether the URL is
     * part of those common metrics.
     */
    private void sendMetric(final String eventType,
                            final MetricsBuilder metricsBuilder,
                            final boolean includeUrlInCommonMetrics) {

        mReporterContext.buildCommonMetrics(metricsBuilder, includeUrlInCommonMetrics);

        DLog.logf("Sending QoS metric: %s", eventType);
        mSender.send(eventType, mReporterContext.getApplicationSessionId(), metricsBuilder);
    }

    /**
     * Hands the tag to the shared context; setPluginAvailability uses this to record one boolean
     * tag per plugin.
     */
    public void appendReportingTag(final QosReportingTag<?> reportingTag) {
        mReporterContext.setReportingTag(reportingTag);
    }

    /** Gets the CDN name associated with this session (may be null). */
    @Nullable
    protected String getCdn() {
        return mReporterContext.getCdnName();
    }

    /** Gets the VOD / LIVE content type for the content being played back. Never returns null. */
    @Nonnull
    protected ContentTypePivot getContentType() {
        // Any content type that ContentType.isLive does not accept maps to VOD, which is why this
        // never returns null.
        return ContentType.isLive(mReporterContext.getContentType()) ? ContentTypePivot.LIVE : ContentTypePivot.VOD;
    }

    /** Creates a new MetricsBuilder and initializes common fields. */
    protected MetricsBuilder getMetricsBuilder() {
        // A fresh builder per report keeps one report's fields out of the next; the referrer is
        // the only field filled here.
        final MetricsBuilder metricsBuilder = new MetricsBuilder();
        metricsBuilder.referringUrl(mPlaybackReferrer);
        return metricsBuilder;
    }

    /** Gets the origin information of this session (may be null). */
    @Nullable
    protected String getOrigin() {
        return mReporterContext.getOrigin();
    }

    public String getPrimitiveSessionId() {
        return mReporterContext.getPrimitiveSessionId();
    }

    protected ReporterContext getReporterContext() {
        return mReporterContext;
    }

    /** Gets the Title ID associated with this session (may be null). */
    @Nullable
    protected String getTitleId() {
        return mReporterContext.getTitleId();
    }

    public String getUrlSetId() {
        return mReporterContext.getUrlSetId();
    }

    /**
     * Sets the reporter context used by all subsequent reports.
     */
    public void initialize(final ReporterContext reporterContext) {
        // A null argument throws NullPointerException, so the field can be null only before the
        // first call; a later call replaces the context for all reports that follow.
        mReporterContext = Preconditions.checkNotNull(reporterContext);
    }

    protected void processErrorEvent(final TimeSpan appUptimeSnapshot,
                                     final int errorSeverity,
                                     final String errorType,
                                     final String errorMessage,
                                     final String logData,
                                     final @Nullable String asin) {
        // Passing a null URL makes processErrorEvent send the error without the URL in its common
        // metrics.
        processErrorEvent(appUptimeSnapshot, errorSeverity, errorType, errorMessage, logData, asin, null);
    }

    protected void processErrorEvent(final TimeSpan appUptimeSnapshot,
                                     final int errorSeverity,
                                     final String errorType,
                                     final String errorMessage,
                                     final String logData,
                                     final @Nullable String asin,
                                     final @Nullable String url) {
        // Severity 2 or lower takes the fatal path: the session error count goes up and a fatal
        // playback event is sent with content type, CDN, origin and title. Severities 3 and 4 skip
        // both steps.
        if (errorSeverity <= 2) {
            mReporterContext.incrementErrorCount();
            PlaybackPmetMetricReporter.getInstance().reportPlaybackFatalErrorEvent(
                    getContentType(),
                    getCdn(),
                    getOrigin(),
                    getTitleId());
        }

        final MetricsBuilder metricsBuilder = getMetricsBuilder();
        // The streamed time comes from the context's played duration as of the given uptime
        // snapshot.
        metricsBuilder.errorMessage(errorMessage)
                    .asin(asin)
                    .eventSubtype(errorType)
                    .errorSeverity(errorSeverity)
                    .millisecondsStreamed(mReporterContext.getPlayedDuration(appUptimeSnapshot))
                    .note(logData)
                    .url(url);

        // The URL is included in the common metrics only when one was given; every public
        // reportError overload passes null, so for them this is false.
        reportMetric(QoSMetric.PlaybackError, metricsBuilder, (url != null));
    }

    public void reportError(final String errorType, final String errorMessage, final String logData) {
        // Severity is fixed at 3 with no range check, so this overload never takes the fatal path.
        processErrorEvent(TimeSpan.now(), 3, errorType, errorMessage, logData, null);
    }

    public void reportError(final String errorType, final String errorMessage, final String logData, final int errorSeverity) {
        // Values outside 2..4, such as 1 or 5, throw IllegalArgumentException before anything is
        // sent.
        Preconditions.checkArgument(errorSeverity >= 2 && errorSeverity <= 4); //only 2 (fatal), 3 (warning) or 4 (low memory) error events supported
        processErrorEvent(TimeSpan.now(), errorSeverity, errorType, errorMessage, logData, null);
    }

    public void reportError(@Nonnull final String errorType,
                            @Nonnull final String errorMessage,
                            @Nullable final String logData,
                            @Nonnull final String asin,
                            final boolean fatal) {
        // true gives 2, which takes the fatal path in processErrorEvent; false gives 3, which does
        // not.
        final int errorSeverity = fatal ? 2 : 3;
        processErrorEvent(TimeSpan.now(), errorSeverity, errorType, errorMessage, logData, asin);
    }

    @Override
    public void reportLowMemory() {
        // Severity 4 lies above the fatal threshold of 2, so low memory is reported only as a
        // PlaybackError event with subtype LowMemory and no message, log data or ASIN.
        processErrorEvent(TimeSpan.now(), 4, "LowMemory", null, null, null);
    }

    protected void reportMetric(final QoSMetric metricName, final MetricsBuilder metricsBuilder) {
        // Default form: the URL is left out of the common metrics.
        reportMetric(metricName, metricsBuilder, false);
    }

    protected void reportMetric(final QoSMetric metricName, final MetricsBuilder metricsBuilder, final boolean withUrl) {
        // The string sent is the name() of the metric's event-name enum constant.
        sendMetric(metricName.getEventName().name(), metricsBuilder, withUrl);
    }

    public void reportMetric(final String metricName,
                             final String eventSubtype,
                             final TimeSpan eventDuration,
                             final String note,
                             final String language
            ) {
        final MetricsBuilder metricsBuilder = this.getMetricsBuilder();
        // A null duration is sent as a null field, not as zero milliseconds.
        metricsBuilder.eventDuration(eventDuration != null ? eventDuration.getTotalMilliseconds() : null);
        metricsBuilder.eventSubtype(eventSubtype);
        metricsBuilder.note(note);
        metricsBuilder.language(language);
        sendMetric(metricName, metricsBuilder, false);
    }

    public void reportMetric(@Nonnull final String metricName,
                             @Nullable final String reason,
                             @Nonnull final String deliveryType,
                             @Nonnull final String asin,
                             @Nullable final String urlSetId,
                             @Nullable final String url,
                             @Nullable final String note,
                             @Nullable final String errorMessage) {
        // Only these three arguments are required; each null throws NullPointerException, and
        // metricName is reported under the label eventType.
        Preconditions.checkNotNull(metricName, "eventType");
        Preconditions.checkNotNull(deliveryType, "deliveryType");
        Preconditions.checkNotNull(asin, "asin");
        final MetricsBuilder metricsBuilder = this.getMetricsBuilder();
        metricsBuilder.asin(asin);
        metricsBuilder.deliveryType(deliveryType);
        metricsBuilder.urlSetId(urlSetId);
        metricsBuilder.url(url);
        metricsBuilder.eventSubtype(reason);
        metricsBuilder.note(note);
        metricsBuilder.errorMessage(errorMessage);
        sendMetric(metricName, metricsBuilder, false);
    }

    public void reportSession(final TimeSpan appUptimeSnapshot) {
        // Nothing is sent for a session in which playback never started.
        if (mReporterContext.getPlaybackStarted()) {
            final MetricsBuilder metricsBuilder =
                    getMetricsBuilder().playbackSettingsId(mReporterContext.getHeuristicsSettingsId());
            // The context adds its session-wide values to a builder already carrying the
            // heuristics settings id.
            mReporterContext.buildSessionMetrics(metricsBuilder, appUptimeSnapshot);
            reportMetric(QoSMetric.PlaybackSession, metricsBuilder);
        }
    }

    public void setAudioLanguage(final String audioLanguage) {
        mReporterContext.setAudioLanguage(audioLanguage);
    }

    public void setContentMetadata(final DeliveryType deliveryType, final TimeSpan videoDuration) {
        // Both values are written to the shared context, delivery type first.
        setDeliveryType(deliveryType);
        setDuration(videoDuration);
    }

    public void setDeliveryType(final DeliveryType deliveryType) {
        mReporterContext.setDeliveryType(deliveryType);
    }

    public void setDuration(final TimeSpan videoDuration) {
        mReporterContext.setVideoDuration(videoDuration);
    }

    public void setInitialCdnConnection(final String hostHeader, final String hostLabel, final String ipAddress,
                                        final String urlPath) {
        mReporterContext.setCdnInfo(hostHeader, hostLabel, ipAddress, urlPath);
    }

    /**
     * Sets the HTTP referrer of the playback session, reported as the referring URL of each metric.
     */
    public void setPlaybackReferrer(final @Nullable String playbackReferrer) {
        mPlaybackReferrer = playbackReferrer;
    }

    public void setPluginAvailability(final String pluginName, final boolean isPluginAvailable) {
        // The mapped attribute name is used when the plugin has one, otherwise the plugin name
        // itself; if neither is non-null, firstNonNull throws NullPointerException.
        final String reportingName = MoreObjects.firstNonNull(
                QOSMetaData.PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP.get(pluginName), pluginName);
        appendReportingTag(QosReportingTag.newBooleanTag(reportingName, isPluginAvailable, null));
    }
}
