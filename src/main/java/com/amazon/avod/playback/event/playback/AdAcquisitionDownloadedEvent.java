/*
 * Carries a finished ad download's request and statistics, plus an optional consumption id for the
 * playback, to its listeners. It does not extend PlaybackEvent, so it has no event or epoch
 * timestamps.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event issued when ad acquisition download completes.
 */
public class AdAcquisitionDownloadedEvent {

    @Nonnull
    private final DownloadRequest mRequest;
    @Nonnull
    private final DownloadStatistics mStatistics;

    /**
     * Not final, but nothing in this class changes it after construction.
     */
    @Nullable
    private String mConsumptionId;

    /**
     * @param request ad download request.
     * @param statistics download statistics.
     */
    public AdAcquisitionDownloadedEvent(@Nonnull final DownloadRequest request,
            @Nonnull final DownloadStatistics statistics, @Nullable final String consumptionId) {
        // A null request or null statistics fails here with a NullPointerException naming the
        // parameter. consumptionId is accepted as null.
        mRequest = Preconditions.checkNotNull(request, "request");
        mStatistics = Preconditions.checkNotNull(statistics, "statistics");
        mConsumptionId = consumptionId;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    public DownloadRequest getRequest() {
        return mRequest;
    }

    public DownloadStatistics getStatistics() {
        return mStatistics;
    }
}
