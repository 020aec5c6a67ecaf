package com.amazon.avod.media.downloadservice;

/**
 * Told of the progress and the outcome of a {@link DownloadRequest}.
 */
public interface DownloadListener {
    void onCancel(DownloadRequest request);

    /**
     * @param request the request in progress
     * @param result the statistics so far
     * @param contentLength the total length of the response
     */
    void onDownloadProgress(DownloadRequest request, DownloadStatistics result, long contentLength);

    void onFailure(DownloadRequest request, Exception exception, DownloadStatistics result);

    void onSuccess(DownloadRequest request, DownloadStatistics result);
}
