package com.amazon.avod.userdownload;

import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A class for reporting metric events for Android download requests.
 */
public class ClientDownloadEventReporter {

    /**
     * Only these subtypes require an error message and a positive severity in reportMetric.
     * Matching is exact and case-sensitive.
     */
    public static final ImmutableSet<String> ERROR_SUBTYPES = ImmutableSet.of("Errored",
                                                                              "Broken");

    /**
     * Enum constant names, so each string equals its constant's name.
     */
    private static final String EVENT_TYPE = QOSEventName.DownloadEvent.name();
    private static final String INFO_EVENT_TYPE = QOSEventName.Information.name();

    private final PlaybackEventReporter mEventReporter;

    /**
     * Constructor.
     *
     * @param eventReporter The PlaybackEventReporter for reporting the event to QOS. Should
     * be the PlaybackEventReporter associated with the current user's Downloads session.
     */
    public ClientDownloadEventReporter(@Nonnull final PlaybackEventReporter eventReporter) {
        this.mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
    }

    /**
     * Signal an event reporting metric that contains only informational
     * details about "why" and does not necessarily represent an error.
     */
    public void reportInformationalMetric(@Nullable final String eventSubtype,
                                          @Nullable final String note) {
        // Sends no title or error fields. Both subtype and note may be null.
        final MetricsBuilder metricsBuilder =
                mEventReporter.createMetricsBuilder()
                              .eventType(INFO_EVENT_TYPE)
                              .eventSubtype(eventSubtype)
                              .note(note);
        mEventReporter.reportMetric(metricsBuilder);
    }

    /**
     * Signal a metric event, including error parameters for diagnosing
     * error events.
     * If this is an error event, an error message and severity is required.
     */
    public void reportMetric(@Nonnull final String eventSubtype,
                             @Nonnull final String titleId,
                             @Nullable final String urlSetId,
                             @Nullable final String url,
                             @Nullable final String deliveryType,
                             @Nullable final String note,
                             @Nullable final String errorMessage,
                             final int errorSeverity) {
        Preconditions.checkNotNull(eventSubtype, "eventSubtype");
        Preconditions.checkNotNull(titleId, "titleId");

        // For other subtypes, errorMessage may be null and errorSeverity may be any value. Both
        // are still sent as given.
        if (ERROR_SUBTYPES.contains(eventSubtype)) {
            Preconditions.checkArgument(errorMessage != null,
                                        String.format("errorMessage required for subtype %s",
                                                      eventSubtype));
            // Zero is rejected as well as negative values.
            Preconditions2.checkPositive(errorSeverity, String.format(
                    "errorSeverity required for subtype %s", eventSubtype));
        }

        // Nullable fields are passed to the builder as they are, without defaults.
        final MetricsBuilder metricsBuilder =
                mEventReporter.createMetricsBuilder()
                              .titleId(titleId)
                              .eventType(EVENT_TYPE)
                              .eventSubtype(eventSubtype)
                              .deliveryType(deliveryType)
                              .urlSetId(urlSetId)
                              .url(url)
                              .note(note)
                              .errorMessage(errorMessage)
                              .errorSeverity(errorSeverity);
        mEventReporter.reportMetric(metricsBuilder);
    }

}
