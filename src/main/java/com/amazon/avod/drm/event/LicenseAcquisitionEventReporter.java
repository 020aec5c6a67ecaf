package com.amazon.avod.drm.event;

import com.amazon.avod.media.downloadservice.DownloadStatistics;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Told by the DRM system how a license acquisition goes: its start, its success or error, and
 * each call to the license service.
 */
public interface LicenseAcquisitionEventReporter {
    /**
     * A license request is about to be sent.
     *
     * @param isOffline true for the license of a download.
     * @param note details of the request.
     */
    void reportLicensingStart(boolean isOffline, @Nullable String note);

    /**
     * The license was acquired and stored.
     */
    void reportLicensingSuccess(@Nullable String note);

    /**
     * The license could not be acquired.
     *
     * @param note details of the failure.
     * @param errorCode the error.
     */
    void reportLicensingError(@Nullable String note, @Nullable String errorCode);

    /**
     * The license could not be acquired from the given license service URL.
     */
    void reportLicensingError(@Nullable String note, @Nullable String errorCode, @Nullable URL url);

    /**
     * A call to the license service ended.
     *
     * @param success whether the service answered.
     * @param statistics the transfer statistics of the call.
     * @param responseCode the HTTP code reported.
     * @param isCaching true when the license is only cached ahead of playback.
     * @param consumptionId the consumption id of the playback, if any.
     * @param url the URL called.
     */
    void reportQOS2LicenseAcquisition(boolean success, @Nonnull DownloadStatistics statistics, int responseCode,
            boolean isCaching, @Nullable String consumptionId, @Nullable String url);
}
