/*
 * Reports a finished VAST manifest download: statistics and URL always, plus an optional
 * consumption id and an optional BoltException. It does not extend PlaybackEvent, so it carries no
 * timestamps.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.bolthttp.BoltException;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event issued when a VAST manifest download completes.
 */
public class AdVastManifestDownloadedEvent {

    /**
     * Download statistics of the download.
     */
    @Nonnull
    private DownloadStatistics mDownloadStatistics;

    @Nullable
    private String mConsumptionId;

    @Nonnull
    private String mUrl;

    @Nullable
    private BoltException mException;

    /**
     * @param downloadStatistics {@link DownloadStatistics} of the download.
     */
    public AdVastManifestDownloadedEvent(@Nonnull final DownloadStatistics downloadStatistics,
                                         @Nullable final String consumptionId,
                                         @Nonnull final String url,
                                         @Nullable final BoltException exception) {
        // Statistics and URL are null-checked; the consumption id and exception are stored as
        // given, null included.
        mDownloadStatistics = Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        mConsumptionId = consumptionId;
        mUrl = Preconditions.checkNotNull(url, "url");
        mException = exception;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    @Nonnull
    public DownloadStatistics getDownloadStatistics() {
        return mDownloadStatistics;
    }

    /**
     * Null whenever the event was built without an exception.
     */
    @Nullable
    public BoltException getException() {
        return mException;
    }

    @Nonnull
    public String getUrl() {
        return mUrl;
    }
}
