/*
 * Times license acquisition and reports its request, success and error as QoS metrics through the
 * inherited reportMetric. reportLicenseStart sets the timer's start and sends DrmRequest;
 * reportLicenseAcquired and both reportLicensingError overloads measure the elapsed time from that
 * start, so their durations depend on the start call coming first.
 */
package com.amazon.avod.qos.reporter;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.qos.internal.DurationTimer;
import com.amazon.avod.qos.internal.metrics.QoSMetric;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.qos.reporter.internal.EventReporterBase;
import com.amazon.avod.qos.reporter.internal.QoSMetricEventSender;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reporter for license acquisition events.
 */
public class LicenseAcquisitionEventReporter extends EventReporterBase {

    /**
     * Shared by all three report methods; only reportLicenseStart sets its start.
     */
    private final DurationTimer mAcquisitionTimer;

    public LicenseAcquisitionEventReporter(@Nonnull final QoSMetricEventSender qoSMetricEventSender) {
        super(qoSMetricEventSender);
        mAcquisitionTimer = new DurationTimer();
    }

    /** Notify QoS that the license was acquired successfully. */
    public void reportLicenseAcquired(@Nonnull final TimeSpan currentTime, final String status) {
        final long elapsedMillis = mAcquisitionTimer.elapsedMillisUntil(currentTime);
        MetricsBuilder builder = getMetricsBuilder();
        builder.eventDuration(elapsedMillis)
               .eventSubtype("Response")
               .note(status);

        reportMetric(QoSMetric.DrmAcquired, builder);
    }

    /** Notify QoS that License Acquisition just started. */
    public void reportLicenseStart(@Nonnull final TimeSpan currentTime, final String status) {
        mAcquisitionTimer.setStartTime(currentTime);
        MetricsBuilder builder = getMetricsBuilder();
        builder.eventSubtype("Request")
               .note(status);
        reportMetric(QoSMetric.DrmRequest, builder);
    }

    /** Report an error during acquisition of a license. */
    public void reportLicensingError(@Nonnull final TimeSpan currentTime, final String error, final String status) {
        // Delegates with a null URL, so the trailing reportMetric flag is false.
        reportLicensingError(currentTime, error, status, null);
    }

    /**
     * Overloaded variant that allows url to be specified
     *
     * @param url      the url that will be associated with this error
     */
    public void reportLicensingError(@Nonnull final TimeSpan currentTime, final String error, final String status, @Nullable final String url) {
        final long elapsedMillis = mAcquisitionTimer.elapsedMillisUntil(currentTime);
        MetricsBuilder builder = getMetricsBuilder();
        // Licensing errors are always sent with severity 3 and the "DRMLicensingError" subtype.
        builder.eventDuration(elapsedMillis)
               .eventSubtype("DRMLicensingError")
               .errorMessage(error)
               .errorSeverity(3)
               .note(status)
               .url(url);

        // The trailing flag is true only when a URL was given.
        reportMetric(QoSMetric.DrmAcquisitionError, builder, null != url);
    }
}
