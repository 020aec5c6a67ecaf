/*
 * Builds QoS metric events for one reporting session and sends them through the shared event
 * sender. Almost every report method first calls createMetricsBuilder, adds its event fields, and
 * sends the builder with the application session id from the common metrics context.
 * createMetricsBuilder fills in the common metrics, the session ids and a snapshot of the custom
 * tags. Custom tags build up in a concurrent map across calls, so a tag appended once appears on
 * every event built after it.
 */
package com.amazon.avod.qos.reporter.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventReporterBase;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metadata.QOSMetaData;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.internal.QosCommonMetricsContext;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StandaloneEventReporter extends PlaybackEventReporterBase {
    /**
     * Keyed by tag name, so appending an existing key replaces the earlier tag; each builder
     * receives a copy of the map.
     */
    private final Map<String, QosReportingTag<?>> mCustomTags = Maps.newConcurrentMap();
    private final String mUserWatchSessionId;
    private final String mPrimitiveSessionId;

    public StandaloneEventReporter(@Nonnull final QosCommonMetricsContext commonMetricsContext,
                                   final @Nullable String userWatchSessionId,
                                   @Nonnull final QoSMetricEventSender eventSender) {
        super(commonMetricsContext, eventSender);
        mUserWatchSessionId = userWatchSessionId;
        // Generated once per instance, so every event from this reporter carries the same id;
        // createMetricsBuilder also uses it as the streaming and download session id.
        mPrimitiveSessionId = UUID.randomUUID().toString();
    }

    /**
     * Appends a custom tag onto reporting requests, overwriting a tag with an identical key if
     * present.
     *
     * @param key The name of the tag
     * @param value The value of the tag.
     * @param note An optional note on this metric.
     */
    private void innerAppendReportingTag(final String key,
                                         final String value,
                                         final String note) {
        // The key and value are null-checked while the tag is built, before put runs, so a null
        // argument throws NullPointerException and leaves the existing tags unchanged.
        mCustomTags.put(key, QosReportingTag.newStringTag(Preconditions.checkNotNull(key),
                Preconditions.checkNotNull(value), note));
    }

    @Override
    public void appendReportingTag(@Nonnull final String key,
                                   @Nonnull final String value) {
        // The tag is stored without a note.
        innerAppendReportingTag(key, value, null);
    }

    @Override
    public void appendReportingTag(@Nonnull final String key,
                                   @Nonnull final String value,
                             @Nonnull final String note) {
        // Unlike the two-argument form, a null note is rejected here with NullPointerException.
        innerAppendReportingTag(key, value, Preconditions.checkNotNull(note));
    }

    @Override
    public MetricsBuilder createMetricsBuilder() {
        final MetricsBuilder metricsBuilder = new MetricsBuilder();
        // Common metrics are written first, then the session fields and tags are set on the same
        // builder.
        mCommonMetricsContext.buildCommonMetrics(metricsBuilder);
        // ImmutableMap.copyOf takes a snapshot, so tags appended after this call do not reach a
        // builder already returned.
        metricsBuilder.primitiveSessionId(mPrimitiveSessionId)
                .customTags(ImmutableMap.copyOf(mCustomTags))
                .streamingSessionId(mPrimitiveSessionId)
                .downloadSessionId(mPrimitiveSessionId)
                .userWatchSessionId(mUserWatchSessionId);

        return metricsBuilder;
    }

    @Override
    public String getPrimitiveSessionId() {
        return mPrimitiveSessionId;
    }

    @Override
    public String getUrlSetId() {
        // Not currently tracked
        return null;
    }

    @Override
    public String getUserWatchSessionId() {
        return mUserWatchSessionId;
    }

    /**
     * Sends the given {@code MetricsBuilder} to the collection system as an "Error" event
     *
     * @param builder The MetricsBuilder
     */
    public void reportError(@Nonnull final MetricsBuilder builder) {
        // The builder is sent as given, with no severity or error fields added, so the caller must
        // have filled it (for example via createMetricsBuilder).
        reportMetric(QoSMetric.PlaybackError.getEventName().name(), builder);
    }

    /**
     * Sends the given message as an "Error" metric event with severity 3 to the collection
     * system
     *
     * @param eventSubtype The event subtype
     * @param errorMessage The error message
     * @param note Free-flowing text describing the event
     */
    @Override
    public void reportError(@Nonnull final String eventSubtype, final String errorMessage, @Nonnull final String note) {
        // Severity is fixed at 3; a null errorMessage or eventSubtype throws before anything is
        // sent.
        final MetricsBuilder builder = createMetricsBuilder()
                .errorMessage(Preconditions.checkNotNull(errorMessage))
                .eventSubtype(Preconditions.checkNotNull(eventSubtype))
                .errorSeverity(3)
                .note(note);

        mQoSMetricEventSender.send(QoSMetric.PlaybackError.getEventName().name(),
                mCommonMetricsContext.getApplicationSessionId(),
                builder);
    }

    @Override
    public void reportError(@Nonnull final String eventSubtype, @Nonnull final String errorMessage, @Nullable final String note, @Nonnull final String asin, final boolean isIgnored) {
        // An ignored error is sent with severity 2 and any other with 3, so isIgnored=true gives 2
        // and false gives 3.
        final int severity = isIgnored ? 2 : 3;

        final MetricsBuilder builder = createMetricsBuilder()
                .errorMessage(Preconditions.checkNotNull(errorMessage))
                .eventSubtype(Preconditions.checkNotNull(eventSubtype))
                .errorSeverity(severity)
                .asin(asin)
                .note(note);

        mQoSMetricEventSender.send(
                QoSMetric.PlaybackError.getEventName().name(),
                mCommonMetricsContext.getApplicationSessionId(), builder
        );
    }

    @Override
    public void reportFeatureAvailability(final String pluginName, final boolean isFeatureAvailable) {
        // Map the plugin name to its availability attribute name from QOSMetaData, if known.
        final String readableName = MoreObjects.firstNonNull(
                QOSMetaData.PLUGIN_NAME_TO_AVAILABILITY_ATTRIBUTES_MAP.get(pluginName),
                pluginName
        );

        // The true/false availability flag is captured as a custom tag.
        appendReportingTag(readableName, Boolean.toString(isFeatureAvailable));
    }

    /**
     * Sends the given MetricsBuilder object for the metric of the given name.
     *
     * @param metricName The name of the metric
     * @param builder The MetricsBuilder
     */
    public void reportMetric(@Nonnull final String metricName,
            @Nonnull final MetricsBuilder builder) {
        // Only the name is checked; the builder is forwarded unchanged to the sender.
        Preconditions.checkNotNull(metricName, "metricName");

        mQoSMetricEventSender.send(metricName, mCommonMetricsContext.getApplicationSessionId(), builder);
    }

    @Override
    public void reportMetric(@Nonnull final String metricName,
                             final String eventSubType,
                             @Nullable final TimeSpan duration,
                             final String note,
                             final String downloadLanguage) {
        Preconditions.checkNotNull(metricName, "metricName");

        // A null duration leaves eventDuration null; a span of 1.5 seconds is sent as 1500.
        final Long durationInMillis = (duration != null) ? duration.getTotalMilliseconds() : null;
        final MetricsBuilder metricsBuilder = createMetricsBuilder()
                .eventSubtype(eventSubType)
                .eventDuration(durationInMillis)
                .language(downloadLanguage)
                .note(note);

        mQoSMetricEventSender.send(metricName, mCommonMetricsContext.getApplicationSessionId(), metricsBuilder);
    }

    @Override
    public void reportMetric(@Nonnull final String eventType,
                             @Nullable final String eventSubtype,
                             @Nonnull final String deliveryType,
                             @Nonnull final String asin,
                             @Nullable final String urlSetId,
                             @Nullable final String url,
                             @Nullable final String note,
                             @Nullable final String errorMessage) {
        // The three required arguments are checked first; the nullable ones are put on the builder
        // as given, nulls included.
        Preconditions.checkNotNull(eventType, "eventType");
        Preconditions.checkNotNull(deliveryType, "deliveryType");
        Preconditions.checkNotNull(asin, "asin");

        final MetricsBuilder metricsBuilder = createMetricsBuilder()
                .asin(asin)
                .deliveryType(deliveryType)
                .urlSetId(urlSetId)
                .url(url)
                .eventSubtype(eventSubtype)
                .note(note)
                .errorMessage(errorMessage);

        mQoSMetricEventSender.send(eventType, mCommonMetricsContext.getApplicationSessionId(), metricsBuilder);
    }

    @Override
    public void reportStreamSwitch(@Nonnull final String urlSetId,
                                   @Nonnull final String oldPrimitiveSessionId,
                                   @Nonnull final String triggeringEvent,
                                   @Nonnull final String userClickAction,
                                   @Nullable final String referringUrl) {
        // The note packs the click action and the two passed-in ids into one free-text field
        // alongside the structured fields below.
        final String note = String.format("userClickAction: %s oldUrlSetId: %s, oldAsin: %s", userClickAction, urlSetId, oldPrimitiveSessionId);
        final MetricsBuilder builder = createMetricsBuilder()
                .note(note)
                .sourceEventType(triggeringEvent)
                .urlSetId(urlSetId)
                .newUrlSetId(getUrlSetId())
                .referringUrl(referringUrl)
                .userClickAction(userClickAction);

        // The event name here is the StreamSwitch constant's own name, whereas error events use
        // the name of its event name.
        mQoSMetricEventSender.send(QoSMetric.StreamSwitch.name(), mCommonMetricsContext.getApplicationSessionId(),
                builder);
    }

    @Override
    public void setPlaybackReferrer(final String playbackReferrer) {
        // Intentionally a no-op
    }
}
