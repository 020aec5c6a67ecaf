/*
 * Adapts the playback-side reporter interface onto two backends. Tags, errors, simple metrics,
 * stream switches and session IDs go to the QoS PlaybackEventReporter, while metrics builders are
 * created and sent through the playback package's PlaybackEventReporter. The user watch session ID
 * comes from the client context. All three collaborators must be non-null at construction. Several
 * forwarding methods null-check their arguments first, so a null passed there fails with
 * NullPointerException before anything is sent.
 */
package com.amazon.avod.qos.listeners;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventReporterBase;
import com.amazon.avod.qos.QosReportingTag;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.model.QosClientContext;
import com.amazon.avod.qos.reporter.PlaybackEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link PlaybackEventReporter} for the internal QoS reporter infra.
 */
public class DefaultPlaybackEventReporter extends PlaybackEventReporterBase {
    /**
     * Receives tags, errors, plain metrics, stream switches and the referrer, and supplies the
     * streaming session and URL set IDs.
     */
    private final PlaybackEventReporter mQosReporter;
    /**
     * Fully qualified because the imported QoS type has the same simple name. It creates builders
     * and sends the metrics built from them.
     */
    private final com.amazon.avod.playback.PlaybackEventReporter mPlaybackEventReporter;
    private final QosClientContext mClientContext;

    public DefaultPlaybackEventReporter(@Nonnull final QosClientContext clientContext,
                                        @Nonnull final PlaybackEventReporter qosReporter,
                                        @Nonnull final com.amazon.avod.playback.PlaybackEventReporter playbackEventReporter) {
        // Each collaborator is checked, and a failure names the parameter.
        mClientContext = Preconditions.checkNotNull(clientContext, "clientContext");
        mQosReporter = Preconditions.checkNotNull(qosReporter, "qosReporter");
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
    }

    @Override
    public void appendReportingTag(@Nonnull final String key, @Nonnull final String value) {
        // The two-argument form builds a tag from the key and value, with null as the third
        // argument.
        mQosReporter.appendReportingTag(QosReportingTag.newStringTag(Preconditions.checkNotNull(key),
                Preconditions.checkNotNull(value),
                null));
    }

    @Override
    public void appendReportingTag(@Nonnull final String eventName, @Nonnull final String key, @Nonnull final String value) {
        // The three-argument form passes event name, key and value, all checked.
        mQosReporter.appendReportingTag(QosReportingTag.newStringTag(Preconditions.checkNotNull(eventName),
                Preconditions.checkNotNull(key),
                Preconditions.checkNotNull(value)));
    }

    @Override
    public MetricsBuilder createMetricsBuilder() {
        // Builders come from the playback reporter, which is also what reportMetric(builder) sends
        // them to.
        return mPlaybackEventReporter.createMetricsBuilder();
    }

    @Override
    public String getPrimitiveSessionId() {
        return mQosReporter.getPrimitiveSessionId();
    }

    @Override
    public String getUrlSetId() {
        return mQosReporter.getUrlSetId();
    }

    @Override
    public String getUserWatchSessionId() {
        return mClientContext.getUserWatchSessionId();
    }

    @Override
    public void reportError(@Nonnull final String errorType,
                            @Nonnull final String errorMessage,
                            final String clientDetails) {
        // clientDetails is forwarded without a check and may be null.
        mQosReporter.reportError(Preconditions.checkNotNull(errorType),
                Preconditions.checkNotNull(errorMessage),
                clientDetails);
    }

    @Override
    public void reportError(@Nonnull final String errorType,
                            @Nonnull final String errorMessage,
                            @Nullable final String extra,
                            @Nonnull final String plugin,
                            final boolean fatal) {
        mQosReporter.reportError(Preconditions.checkNotNull(errorType),
                Preconditions.checkNotNull(errorMessage),
                extra,
                Preconditions.checkNotNull(plugin),
                fatal);
    }

    @Override
    public void reportFeatureAvailability(@Nonnull final String feature,
                                          final boolean enabled) {
        // Feature availability is recorded as plugin availability on the QoS reporter.
        mQosReporter.setPluginAvailability(Preconditions.checkNotNull(feature), enabled);
    }

    @Override
    public void reportMetric(@Nonnull final MetricsBuilder builder) {
        // Before sending, the builder gets the streaming session ID from the QoS reporter and the
        // user watch session ID from the client context.
        builder.streamingSessionId(getPrimitiveSessionId()).userWatchSessionId(getUserWatchSessionId());
        mPlaybackEventReporter.reportMetric(builder);
    }

    @Override
    public void reportMetric(@Nonnull final String eventName,
                             final String value,
                             final TimeSpan span,
                             final String plugin,
                             final String opCount) {
        // Only eventName is checked; the value, span, plugin and count are forwarded as given.
        mQosReporter.reportMetric(Preconditions.checkNotNull(eventName),
                value,
                span,
                plugin,
                opCount);
    }

    @Override
    public void reportMetric(@Nonnull final String eventName,
                             @Nullable final String skipped,
                             @Nonnull final String exceptionName,
                             @Nonnull final String durationMs,
                             @Nullable final String exceptionBehavior,
                             @Nullable final String impactSessionStartup,
                             @Nullable final String exceptionBehaviorMsg,
                             @Nullable final String impactVpr) {
        // All eight values are forwarded in the same order without checks.
        mQosReporter.reportMetric(eventName,
                skipped,
                exceptionName,
                durationMs,
                exceptionBehavior,
                impactSessionStartup,
                exceptionBehaviorMsg,
                impactVpr);
    }

    @Override
    public void reportStreamSwitch(@Nonnull final String switchEvent,
                                   @Nonnull final String switchFrom,
                                   @Nonnull final String switchTo,
                                   @Nonnull final String switchCause,
                                   @Nullable final String switchLatencyMs) {
        // Forwarded in the same order without checks.
        mQosReporter.reportStreamSwitch(switchEvent,
                switchFrom,
                switchTo,
                switchCause,
                switchLatencyMs);
    }

    @Override
    public void setPlaybackReferrer(@Nonnull final String value) {
        // Forwarded without a check.
        mQosReporter.setPlaybackReferrer(value);
    }
}
