package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.metrics.MetricsBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reports the metrics, errors and tags of one playback (or download) session to the reporting back end.
 */
public interface PlaybackEventReporter {
    /**
     * Adds a tag that goes with every later report of this session.
     */
    void appendReportingTag(@Nonnull String key, @Nonnull String value);

    /**
     * Adds a tag with a third value (an event name or a note, as the implementation reads it).
     */
    void appendReportingTag(@Nonnull String eventType, @Nonnull String key, @Nonnull String value);

    /**
     * @return a new builder holding this session's common fields and tags.
     */
    MetricsBuilder createMetricsBuilder();

    String getPrimitiveSessionId();

    @Nullable
    String getUrlSetId();

    String getUserWatchSessionId();

    void reportError(@Nonnull String eventType, @Nonnull String errorType, @Nullable String errorSubType);

    void reportError(@Nonnull String eventType,
                     @Nonnull String errorType,
                     @Nullable String errorSubType,
                     @Nonnull String failureImpact,
                     boolean propagateToUI);

    void reportFeatureAvailability(@Nonnull String featureName, boolean available);

    /**
     * Sends a builder made by {@link #createMetricsBuilder()}, with the event type it holds.
     */
    void reportMetric(@Nonnull MetricsBuilder builder);

    void reportMetric(@Nonnull String eventType,
                      @Nullable String eventSubType,
                      @Nullable TimeSpan measurementValueMs,
                      @Nullable String measurementValueName,
                      @Nullable String measurementValueString);

    void reportMetric(@Nonnull String eventType,
                      @Nullable String failureReason,
                      @Nonnull String failedResource,
                      @Nonnull String failureType,
                      @Nullable String httpMethod,
                      @Nullable String httpStatusCode,
                      @Nullable String requestId,
                      @Nullable String failureDuration);

    void reportStreamSwitch(@Nonnull String eventName,
                            @Nonnull String oldStreamId,
                            @Nonnull String newStreamId,
                            @Nonnull String movieId,
                            @Nullable String refMarker);

    void setPlaybackReferrer(@Nullable String refMarker);
}
