package com.amazon.avod.media.downloadservice;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * One download for the {@link DownloadService}: where from, how to save it, whom to tell and how
 * urgent it is.
 */
public interface DownloadRequest {
    /**
     * @return the priority under which the request was (or will be) enqueued
     */
    @Nonnull
    DownloadRequestPriority getEnqueuePriority();

    /**
     * Records the priority under which the request is enqueued.
     */
    void setEnqueuePriority(@Nonnull DownloadRequestPriority priority);

    /**
     * @return the size the response is expected to have, or a non-positive value if not known
     */
    long getExpectedDownloadSize();

    /**
     * @return the headers to send with the request
     */
    Map<String, String> getHeaders();

    @Nonnull
    DownloadListener getListener();

    /**
     * @return the current priority of the request
     */
    @Nonnull
    DownloadRequestPriority getPriority();

    @Nonnull
    SaveCallback getSaveCallback();

    /**
     * @return the tag under which the traffic of this request is counted
     */
    int getStatsTag();

    long getTimeoutInNanos();

    @Nonnull
    String getUrl();

    /**
     * @return whether the response must be asked for without compression
     */
    boolean shouldDisableCompression();
}
