package com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

/**
 * Keeps the downloads of two streams (audio and video) in step: a stream may not download too far
 * ahead of the other.
 */
public interface DownloadSynchronizer {
    void onFragmentDownloaded(@Nonnull SmoothStreamingURI fragmentUri);

    boolean shouldDownload(@Nonnull SmoothStreamingURI fragmentUri);

    void onSeeked(long timeInNanos);
}
