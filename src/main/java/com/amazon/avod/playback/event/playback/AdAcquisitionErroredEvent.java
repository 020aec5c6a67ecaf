package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event issued when an ad acquisition download fails.
 */
public class AdAcquisitionErroredEvent {

    /**
     * Not a PlaybackEvent, so it has no time stamps of its own.
     */
    @Nonnull
    private final DownloadRequest mRequest;
    @Nonnull
    private final Exception mFailureCause;
    @Nonnull
    private final DownloadStatistics mStatistics;

    @Nullable
    private final String mConsumptionId;
    /**
     * @param request {@link DownloadRequest} of the failed ad download.
     * @param failureCause download exception such as network error.
     * @param statistics {@link DownloadStatistics} of the failed ad download.
     */
    public AdAcquisitionErroredEvent(@Nonnull final DownloadRequest request,
            @Nonnull final Exception failureCause,
            @Nonnull final DownloadStatistics statistics,
            @Nullable final String consumptionId) {

        // Checked in argument order; the first null argument is named in the NullPointerException
        // message.
        mRequest = Preconditions.checkNotNull(request, "request");
        // The exception is stored as given and returned by getFailureCause.
        mFailureCause = Preconditions.checkNotNull(failureCause, "failureCause");
        mStatistics = Preconditions.checkNotNull(statistics, "statistics");
        // Consumption id is optional, unlike the three fields above it.
        mConsumptionId = consumptionId;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }

    public Exception getFailureCause() {
        return mFailureCause;
    }

    public DownloadRequest getRequest() {
        return mRequest;
    }

    public DownloadStatistics getStatistics() {
        return mStatistics;
    }
}
