/*
 * Writes each license acquisition step to the log through DLog instead of posting events, for
 * acquisitions that have no session event bus. The constructor is private, so callers use the one
 * shared INSTANCE.
 */
package com.amazon.avod.drm.event;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.util.DLog;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The reporter of license acquisitions that no playback session observes (refreshes, deletions,
 * reacquisitions): it writes them to the log.
 */
public final class DefaultLicenseAcquisitionEventReporter implements LicenseAcquisitionEventReporter {
    /**
     * The reporter holds no state, so this single instance can serve every caller.
     */
    public static final DefaultLicenseAcquisitionEventReporter INSTANCE = new DefaultLicenseAcquisitionEventReporter();

    private DefaultLicenseAcquisitionEventReporter() {
    }

    @Override
    public void reportLicensingStart(final boolean isOffline, @Nullable final String note) {
        DLog.logf("Licensing start (offline: %s): %s", isOffline, note);
    }

    @Override
    public void reportLicensingSuccess(@Nullable final String note) {
        DLog.logf("Licensing success: %s", note);
    }

    @Override
    public void reportLicensingError(@Nullable final String note, @Nullable final String errorCode) {
        // Passes a null URL so that both error overloads write the same warning line, which then
        // shows "null" for the URL.
        reportLicensingError(note, errorCode, null);
    }

    @Override
    public void reportLicensingError(@Nullable final String note, @Nullable final String errorCode,
            @Nullable final URL url) {
        DLog.warnf("Licensing error %s (url %s): %s", errorCode, url, note);
    }

    @Override
    public void reportQOS2LicenseAcquisition(final boolean success, @Nonnull final DownloadStatistics statistics,
            final int responseCode, final boolean isCaching, @Nullable final String consumptionId,
            @Nullable final String url) {
        // Only the success flag, response code, caching flag and URL reach the log; the statistics
        // and consumption id are dropped.
        DLog.logf("License service call to %s: success %s, response code %s, caching %s", url, success,
                responseCode, isCaching);
    }
}
