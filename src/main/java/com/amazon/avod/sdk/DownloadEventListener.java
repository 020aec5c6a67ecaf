package com.amazon.avod.sdk;

/**
 * Told on the main thread when a download made through {@link Downloads} progresses or changes state.
 */
public interface DownloadEventListener {
    /**
     * @param percentComplete how much is downloaded, 0 to 100.
     */
    void onDownloadProgressChange(String downloadKey, int percentComplete);

    /**
     * @param errorCode for an error state the error code, for an unavailable download the reason; 0 otherwise.
     */
    void onDownloadStateChanged(String downloadKey, DownloadState downloadState, int errorCode);
}
