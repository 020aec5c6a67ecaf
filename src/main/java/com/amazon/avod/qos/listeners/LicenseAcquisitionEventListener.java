package com.amazon.avod.qos.listeners;

import com.amazon.avod.content.event.DrmLicenseDownloadEvent;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.event.EventDispatcher;
import com.amazon.avod.qos.reporter.LicenseAcquisitionEventReporter;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import javax.annotation.Nonnull;

/**
 * Listens for DRM license downloads of a session and reports each acquisition, or its failure,
 * through a {@link LicenseAcquisitionEventReporter}. Licenses only cached, without a call to a
 * license server, are not reported.
 */
public class LicenseAcquisitionEventListener extends QosEventListenerBase {
    private static final String LICENSE_DOWNLOAD_FAILED = "LicenseDownloadFailed";

    private volatile LicenseAcquisitionEventReporter mReporter;

    public void bind(@Nonnull final EventDispatcher eventDispatcher,
            @Nonnull final LicenseAcquisitionEventReporter reporter) {
        // Set before binding, since every handler uses the reporter.
        mReporter = Preconditions.checkNotNull(reporter, "reporter");
        super.bind(eventDispatcher);
    }

    @Subscribe
    public void handleDrmLicenseDownload(@Nonnull final DrmLicenseDownloadEvent event) {
        final LicenseAcquisitionEventReporter reporter = mReporter;
        if (reporter == null || event.isCaching()) {
            return;
        }

        // The event arrives when the download ended; it started the download's total time before.
        final TimeSpan endTime = TimeSpan.now();
        final TimeSpan startTime = new TimeSpan(
                Math.max(0L, endTime.getTotalNanoSeconds() - event.getStatistics().getTotalTimeInNanos()));
        final String status = String.valueOf(event.getResponseCode());

        reporter.reportLicenseStart(startTime, status);
        if (event.isSuccess()) {
            reporter.reportLicenseAcquired(endTime, status);
        } else {
            reporter.reportLicensingError(endTime, LICENSE_DOWNLOAD_FAILED, status, event.getUrl());
        }
    }
}
