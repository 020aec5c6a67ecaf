/*
 * Gives a content session one object for all of its content. It is started with the session
 * context and stopped with an accelerate flag. It hands out fragment streams by URI, and
 * releaseFragment takes back the FragmentStreamRequestResult values that getFragmentStream
 * returns. It answers queries on the available time range, the downloaded time after a position,
 * and the needed and remaining bytes. Streams are enabled or disabled by type, and quality can be
 * restricted for a period. It is told of corrupt fragments, live point updates and context
 * changes.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.framework.event.EventDispatcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Gives a content session access to its content: it downloads the fragments of the selected
 * streams between start() and stop(), hands them out as fragment streams and tells what is
 * downloaded and what is still needed.
 */
public interface ContentAccessor {
    void disableStream(StreamType streamType);

    void enableStream(StreamType streamType);

    int getAverageVideoBandwidthBps();

    @Nonnull
    ContentUrlSelector getContentUrlSelector();

    EventDispatcher getEventDispatcher();

    long getFirstAvailableTimeInNanos();

    /**
     * This overload takes a stream type, and the parameter may be null.
     */
    long getFirstAvailableTimeInNanos(@Nullable StreamType streamType);

    /**
     * Fetching a fragment stream can fail with a ContentException.
     */
    FragmentStreamRequestResult getFragmentStream(SmoothStreamingURI url) throws ContentException;

    long getLastAvailableTimeInNanos();

    long getLastAvailableTimeInNanos(@Nullable StreamType streamType);

    long getDownloadedTimeAfterPositionInNanos(long positionInNanos);

    long getRemainingNeededSizeInBytes();

    long getTotalNeededSizeInBytes();

    boolean hasDownloadErrors();

    void stop(boolean accelerate);

    boolean hasUpdatesForContentView();

    void dispose();

    boolean isFullyDownloadedFromNanos(long offsetInNanos);

    boolean secondaryDownloadsAllowed();

    void notifyFragmentStreamCorrupt(SmoothStreamingURI corruptVideoFragment);

    void notifyLivePointUpdated(long timeInPresentationInNanos);

    void onContentContextChanged();

    void restrictToQuality(@Nonnull QualityLevel qualityLevel, long period);

    void releaseFragment(@Nonnull FragmentStreamRequestResult resultToRelease);

    /**
     * Starting can fail with a ContentException.
     */
    void start(ContentSessionContext sessionContext) throws ContentException;
}
