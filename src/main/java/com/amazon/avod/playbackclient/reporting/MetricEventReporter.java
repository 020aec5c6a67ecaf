/*
 * Wraps one PlaybackEventReporter and adds playback-specific reporting helpers on top of it. Each
 * method overridden here passes its arguments straight to the wrapped reporter. The extra helpers
 * first build event names, tags or ref markers and then call that same delegate. Dialogs become
 * errors typed "Dialog:<subtype>", and plugin errors, events and downloads become error or metric
 * calls with composed names. RefData inputs are reduced to a ref marker string through
 * RefDataUtils. The only state is the delegate, fixed at construction, and code outside the
 * package gets instances through Factory.
 */
package com.amazon.avod.playbackclient.reporting;

import com.amazon.avod.clickstream.RefData;
import com.amazon.avod.clickstream.util.RefDataUtils;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.reporting.PluginErrorType;
import com.amazon.avod.media.download.plugin.reporting.SubtitleChangeEvent;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackEventReporterBase;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A wrapper around PlaybackEventReporter that specialized in reporting playback related metric
 * events, delegating to the wrapped PlaybackEventReporter.
 */
@ThreadSafe
public class MetricEventReporter extends PlaybackEventReporterBase {

    /**
     * Fixed event type for every metric sent by reportPluginEvent; the plugin name is carried in
     * the subtype instead.
     */
    @VisibleForTesting
    static final String PLUGIN_QOS_EVENT_TYPE = "PlaybackPlugin";
    /**
     * Joined to the dialog subtype with a ':' in reportDialogShown, so a subtype of "Error" yields
     * the event type "Dialog:Error".
     */
    private static final String DIALOG_QOS_EVENT_SUBTYPE = "Dialog";

    /**
     * Receives every forwarded call; it cannot be null after construction because of the check in
     * the constructor.
     */
    private final PlaybackEventReporter mPlaybackEventReporter;

    @VisibleForTesting
    MetricEventReporter(@Nonnull final PlaybackEventReporter playbackEventReporter) {
        // Rejects a null delegate at once with a NullPointerException instead of failing on the
        // first report.
        mPlaybackEventReporter = Preconditions.checkNotNull(playbackEventReporter, "playbackEventReporter");
    }

    @Override
    public void appendReportingTag(@Nonnull final String name, @Nonnull final String value) {
        mPlaybackEventReporter.appendReportingTag(name, value);
    }

    @Override
    public void appendReportingTag(@Nonnull final String eventType,
                                   @Nonnull final String name,
                                   @Nonnull final String value) {
        mPlaybackEventReporter.appendReportingTag(eventType, name, value);
    }

    @Override
    public MetricsBuilder createMetricsBuilder() {
        return mPlaybackEventReporter.createMetricsBuilder();
    }

    @Override
    @Nonnull
    public String getPrimitiveSessionId() {
        return mPlaybackEventReporter.getPrimitiveSessionId();
    }

    @Override
    @Nullable
    public String getUrlSetId() {
        return mPlaybackEventReporter.getUrlSetId();
    }

    @Override
    @Nonnull
    public String getUserWatchSessionId() {
        return mPlaybackEventReporter.getUserWatchSessionId();
    }
    
    /**
     * Maps dialog fields onto error fields: dialogRole becomes the error type and dialogName the
     * error subtype.
     */
    public void reportDialogShown(@Nonnull final String dialogSubtype,
                                  @Nonnull final String dialogRole,
                                  @Nullable final String dialogName,
                                  @Nullable final String failureImpact) {
        if (failureImpact != null) {
            // A failure impact selects the five-argument error overload, always with propagateToUI
            // set to false.
            reportError(DIALOG_QOS_EVENT_SUBTYPE + ':' + dialogSubtype, dialogRole, dialogName, failureImpact, false);
        } else {
            // Without a failure impact the three-argument overload is used, so no impact or UI
            // flag is sent at all.
            reportError(DIALOG_QOS_EVENT_SUBTYPE + ':' + dialogSubtype, dialogRole, dialogName);
        }
    }

    @Override
    public void reportError(@Nonnull final String eventType,
                            @Nonnull final String errorType,
                            @Nullable final String errorSubType) {
        mPlaybackEventReporter.reportError(eventType, errorType, errorSubType);
    }

    @Override
    public void reportError(@Nonnull final String eventType,
                            @Nonnull final String errorType,
                            @Nullable final String errorSubType,
                            @Nonnull final String failureImpact,
                            final boolean propagateToUI) {
        mPlaybackEventReporter.reportError(eventType, errorType, errorSubType, failureImpact, propagateToUI);
    }

    /**
     * Report whether a playback feature is available.
     */
    @Override
    public void reportFeatureAvailability(@Nonnull final String featureName, final boolean available) {
        mPlaybackEventReporter.reportFeatureAvailability(featureName, available);
    }

    @Override
    public void reportMetric(@Nonnull final MetricsBuilder builder) {
        mPlaybackEventReporter.reportMetric(builder);
    }

    @Override
    public void reportMetric(@Nonnull final String eventType,
                             @Nullable final String eventSubType,
                             @Nullable final TimeSpan measurementValueMs,
                             @Nullable final String measurementValueName,
                             @Nullable final String measurementValueString) {
        mPlaybackEventReporter.reportMetric(eventType, eventSubType, measurementValueMs, measurementValueName, measurementValueString);
    }

    @Override
    public void reportMetric(@Nonnull final String eventType,
                             @Nullable final String failureReason,
                             @Nonnull final String failedResource,
                             @Nonnull final String failureType,
                             @Nullable final String httpMethod,
                             @Nullable final String httpStatusCode,
                             @Nullable final String requestId,
                             @Nullable final String failureDuration) {
        mPlaybackEventReporter.reportMetric(eventType, failureReason, failedResource, failureType, httpMethod, httpStatusCode, requestId, failureDuration);
    }

    /**
     * Uses the same feature availability call as reportFeatureAvailability, so plugin names and
     * feature names end up in one namespace at the delegate.
     */
    public void reportPluginAvailability(@Nonnull final String pluginName, final boolean available) {
        mPlaybackEventReporter.reportFeatureAvailability(pluginName, available);
    }

    public void reportPluginDownloadSuccessful(@Nonnull final String downloadType,
                                               @Nonnull final TimeSpan totalDownloadTimeMs,
                                               @Nullable final String version) {
        // Only the duration is checked here; downloadType goes to the delegate unchecked.
        Preconditions.checkNotNull(totalDownloadTimeMs, "elapsedTime");
        // downloadType becomes the event type and "DownloadSuccessful" the subtype; the version
        // fills the measurement name slot and the measurement string is null.
        mPlaybackEventReporter.reportMetric(downloadType, "DownloadSuccessful", totalDownloadTimeMs, version, null);
    }

    public void reportPluginError(@Nonnull final String pluginName,
                                  @Nonnull final PluginErrorType pluginErrorType,
                                  @Nonnull final String errorCode,
                                  @Nullable final String errorMessage) {
        Preconditions.checkNotNull(pluginName, "eventType");
        Preconditions.checkNotNull(pluginErrorType, "errorType");
        // Concatenated with no separator, so a plugin "P" with an event subtype "Err" would report
        // the error type "PErr".
        final String errorName = pluginName + pluginErrorType.getEventSubtype();
        mPlaybackEventReporter.reportError(errorName, errorCode, errorMessage);
    }

    public void reportPluginEvent(@Nonnull final String pluginName,
                                  @Nonnull final PluginEventType pluginEventType,
                                  @Nullable final TimeSpan durationMs,
                                  @Nullable final String value) {
        Preconditions.checkNotNull(pluginName, "pluginName");
        Preconditions.checkNotNull(pluginEventType, "pluginEventType");
        // The subtype is likewise plugin name plus event name with no separator; the value fills
        // the measurement name slot, and the call goes through this class's reportMetric, which
        // forwards it unchanged.
        reportMetric(PLUGIN_QOS_EVENT_TYPE, pluginName + pluginEventType.getEventName(), durationMs, value, null);
    }

    /**
     * This refdata overriding method is so that it also handles null input.
     */
    public void reportStreamSwitch(@Nonnull final String eventName,
                                   @Nonnull final String oldStreamId,
                                   @Nonnull final String newStreamId,
                                   @Nonnull final String movieId,
                                   @Nullable final RefData refData) {
        // Only the ref marker derived from RefData is passed on; the rest of the RefData is not
        // sent to the delegate.
        final String refMarker = RefDataUtils.getRefMarker(refData);
        mPlaybackEventReporter.reportStreamSwitch(eventName, oldStreamId, newStreamId, movieId, refMarker);
    }

    @Override
    public void reportStreamSwitch(@Nonnull final String eventName,
                                   @Nonnull final String oldStreamId,
                                   @Nonnull final String newStreamId,
                                   @Nonnull final String movieId,
                                   @Nullable final String refMarker) {
        mPlaybackEventReporter.reportStreamSwitch(eventName, oldStreamId, newStreamId, movieId, refMarker);
    }

    public void reportSubtitleChange(@Nonnull final String eventType,
                                     @Nonnull final SubtitleChangeEvent subtitleChangeEvent,
                                     @Nullable final String version) {
        Preconditions.checkNotNull(subtitleChangeEvent, "changeEvent");

        // If the qos event is for a subtitle being enabled then add the language of the subtitle
        // into the list of tags.
        if (subtitleChangeEvent.isEnabled()) {
            // The language falls back to "unknown" when absent. It is appended only for enable
            // events and before the metric, so the tag is already on the delegate when the metric
            // is sent.
            mPlaybackEventReporter.appendReportingTag("subtitleLanguage", subtitleChangeEvent.getLanguage().or("unknown"));
        }

        final String eventName = subtitleChangeEvent.getEventSubtype();
        // The change event supplies the subtype; no duration is sent, and the version goes in the
        // measurement name slot.
        mPlaybackEventReporter.reportMetric(eventType, eventName, null, version, null);
    }

    public void setPlaybackRefData(final RefData refData) {
        // Reduces RefData to its marker and sends it through the overridden setPlaybackReferrer
        // below, so both setters reach the delegate the same way.
        final String refMarker = RefDataUtils.getRefMarker(refData);
        setPlaybackReferrer(refMarker);
    }

    @Override
    public void setPlaybackReferrer(final String refMarker) {
        mPlaybackEventReporter.setPlaybackReferrer(refMarker);
    }

    /**
     * Supplies the suffix that reportPluginEvent appends to a plugin name to form the metric
     * subtype.
     */
    public interface PluginEventType {

        @Nonnull
        String getEventName();
    }

    /**
     * Public way to build an instance, since the constructor is package-private; it adds no state
     * or checks of its own.
     */
    @VisibleForTesting
    public static class Factory {
        public MetricEventReporter createMetricEventReporter(@Nonnull final PlaybackEventReporter playbackEventReporter) {
            return new MetricEventReporter(playbackEventReporter);
        }
    }
}
