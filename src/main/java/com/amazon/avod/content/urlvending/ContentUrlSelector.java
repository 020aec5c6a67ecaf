package com.amazon.avod.content.urlvending;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.retry.RetriableCall;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Picks the content URL (CDN) that a session downloads from, and switches to another one when
 * downloads from the current one keep failing or the quality of experience drops.
 */
public interface ContentUrlSelector {
    @Nonnull
    ContentUrl getCurrentContentUrl();

    RetriableCall.RetryCode notifyDownloadFailure(@Nonnull ContentException failureCause,
            @Nonnull ContentUrl targetUrl, int attemptCount, long totalDownloadTimeMs, boolean hasSeenHandshake,
            @Nullable String failureHeader, @Nullable DownloadStatistics downloadStatistics,
            @Nonnull DownloadType downloadType);

    void notifyDownloadSuccess(@Nullable DownloadStatistics downloadStatistics);

    void notifyQoeDecrease(@Nonnull ContentUrl contentUrl, long playbackTimeMs);

    void setContentUrlSwitchingPolicy(@Nonnull ContentUrlSwitchingPolicy contentUrlSwitchingPolicy);

    void manuallyTriggerFailover(FailoverType type, long playbackTimeMs);
}
