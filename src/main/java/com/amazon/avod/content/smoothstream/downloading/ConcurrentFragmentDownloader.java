/*
 * Combines two things into one object. From FragmentDownloadController it inherits the
 * per-download callbacks, and from StreamStateObserver the stream-state notifications. To these it
 * adds setup, start and stop, disposal and status queries. The same object therefore both drives a
 * stream's downloads and hears how each one ended.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelector;
import com.amazon.avod.content.smoothstream.streamstate.StreamDownloaderState;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateObserver;

import javax.annotation.Nonnull;

/**
 * Downloads the fragments of one stream, several at a time, between start() and stop(), following
 * the stream's state.
 */
public interface ConcurrentFragmentDownloader extends FragmentDownloadController, StreamStateObserver {
    void dispose();

    int getBandwidthBps();

    boolean hasDownloadErrors();

    boolean hasUpdatesForContentView();

    /**
     * Hands over in one call every collaborator the downloader works with. All six parameters are
     * declared non-null.
     */
    void initialize(@Nonnull ContentSessionContext contentSessionContext, @Nonnull StreamIndex streamIndex,
            @Nonnull StreamDownloaderState eventObserver, @Nonnull StreamingBitrateSelector bitrateSelector,
            @Nonnull DownloadEventsListener eventsListener, @Nonnull Heuristics heuristics);

    void start();

    void stop();
}
