package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;

/**
 * Runs the fragment downloads of one kind of stream for the short buffer heuristics: submits
 * them, reviews them as they go and takes their progress.
 */
public interface HeuristicsDownloadController {
    void reportDownloadProgress(long downloadHandle, long latencyHns, long bytesDownloaded,
            DownloadStatus status, long sizeInfo);

    void reviewDownloadRequests();

    void submitDownloadRequests();
}
