package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

/**
 * The state of one stream as its downloader sees it: which fragment to download next, whether one
 * should be, and the downloads that succeeded.
 */
public interface StreamDownloaderState extends StreamReaderState {
    int getHighestObtainedQualityBitrate(SmoothStreamingURI originalRequestForData);

    SmoothStreamingURI getNextRequest();

    boolean isUriDownloaded(SmoothStreamingURI uri);

    void onSuccessfulDownload(SmoothStreamingURI uri);

    boolean shouldDownloadUri(SmoothStreamingURI uri);
}
