package com.amazon.avod.media.downloadservice;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Runs {@link DownloadRequest}s in the order of their priorities and reports each outcome to the
 * request's {@link DownloadListener}.
 */
public interface DownloadService {
    /**
     * Told of changes that affect all downloads.
     */
    interface GlobalEventListener {
        /**
         * Secondary (auxiliary and background) downloads were enabled or disabled.
         *
         * @param enabled whether secondary downloads may now run
         * @param isNetworkRestricted whether the change is due to a restricted network
         */
        void onSecondaryDownloadsEnabledStateChange(boolean enabled, boolean isNetworkRestricted);
    }

    /**
     * Registers a listener for changes that affect all downloads.
     */
    void addListener(@Nonnull GlobalEventListener globalEventListener);

    /**
     * Unregisters a listener added by {@link #addListener}.
     */
    void removeListener(@Nonnull GlobalEventListener globalEventListener);

    /**
     * @return whether secondary downloads may run
     */
    boolean areSecondaryDownloadsEnabled();

    /**
     * Cancels all queued and running auxiliary requests.
     *
     * @return the running requests that were cancelled
     */
    @Nonnull
    Collection<DownloadRequest> cancelAuxiliaryDownloadRequests();

    /**
     * Cancels a queued or running request; its listener is told of the cancellation.
     */
    void cancelDownloadRequest(DownloadRequest request);

    /**
     * Enables or disables secondary downloads. Disabling re-enqueues the running ones.
     *
     * @return the running requests that were cancelled
     */
    @Nonnull
    Collection<DownloadRequest> enableSecondaryDownloads(boolean enabled, boolean isNetworkRestricted);

    /**
     * @return the bandwidth observed over the recent downloads
     */
    BandwidthStatistics getBandwidthStatistics();

    /**
     * @return whether background downloads are being throttled
     */
    boolean isThrottling();

    /**
     * Restricts background and auxiliary downloads to what fits in the primary content buffer.
     */
    void restrictBackgroundDownloads(boolean restrictBackground);

    /**
     * Turns the throttling of background downloads on or off.
     */
    void setThrottling(boolean backgroundThrottling);

    /**
     * Submits a request.
     *
     * @param request the request to run
     * @param immediate whether to dispatch it at once instead of queueing it
     */
    void submitDownloadRequest(DownloadRequest request, boolean immediate);

    /**
     * Tells the service how much primary content is buffered.
     */
    void updatePrimaryContentBufferInNanos(long bufferInNanos);
}
