/*
 * Every callback identifies a fragment download by its SmoothStreamingURI and a download handle.
 * Progress reports carry the try count, DownloadStatistics and bytes read so far. A download ends
 * in onSuccess or onFailure, each with the manifest URL, the try count and the statistics.
 * getDownloadParameters answers for the quality and timeout of a request.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;

import javax.annotation.Nonnull;

/**
 * Controls the downloads of a stream's fragments: gives the quality and timeout of each request and
 * takes the outcome of each download.
 */
public interface FragmentDownloadController {
    /**
     * Picks the parameters for fetching the fragment at this URI, given a representation index and
     * a timeout in nanoseconds.
     */
    FragmentDownloadParameters getDownloadParameters(@Nonnull SmoothStreamingURI uri, int representationIndex,
            long timeoutInNanos);

    ContentUrl getManifestUrl();

    void notifyDownloadSuccess(@Nonnull SmoothStreamingURI uri, long downloadHandle);

    void onDownloadProgress(SmoothStreamingURI downloadedURI, long downloadHandle, int numberOfTries,
            DownloadStatistics downloadStatistics, long bytesRead);

    /**
     * Unlike onSuccess, every reference argument here is declared non-null, including the
     * ContentException that ended the download.
     */
    void onFailure(@Nonnull SmoothStreamingURI downloadedURI, long downloadHandle,
            @Nonnull ContentUrl manifestURI, @Nonnull ContentException exception, int numberOfTries,
            @Nonnull DownloadStatistics downloadStatistics);

    void onSuccess(SmoothStreamingURI uri, long downloadHandle, ContentUrl manifestUrl, int numberOfTries,
            long downloadCompleteTimeInNanos, DownloadStatistics downloadStatistics);
}
