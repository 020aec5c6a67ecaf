/*
 * Declares the callbacks of fragment downloads: a request, a finished download with its
 * statistics, an error, the buffer filling up, and a change in buffer size.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.media.downloadservice.DownloadStatistics;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Listener of the progress of fragment downloads: requests, completions, errors and the size of the
 * buffer.
 */
public interface DownloadEventsListener {
    void onBufferSizeChange(long bufferSizeInNanos, StreamIndex index, boolean playing);

    void onBufferFilled();

    /**
     * Only the exception is required. The content URL, the fragment URL and the response headers
     * may each be null, and the count of fragments buffered so far comes with the error.
     */
    void onDownloadError(@Nullable ContentUrl contentUrl, @Nullable SmoothStreamingURI fragmentUrl,
            ContentException contentException, int bufferedFragments,
            @Nullable Map<String, List<String>> headersMap);

    /**
     * enqueuedCount comes with each finished download together with its statistics.
     */
    void onFragmentDownloadFinished(ContentUrl contentUrl, SmoothStreamingURI fragmentUrl,
            DownloadStatistics stats, int enqueuedCount);

    void onFragmentDownloadRequested(SmoothStreamingURI fragmentUrl);
}
