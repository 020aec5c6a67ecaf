/*
 * Declares one stream's download within a session. It is started, and cancelled or disposed. It
 * serves fragment requests by URI and takes the fragments back through releaseFragment. It reports
 * its stream type, its errors, its available time range and its needed and remaining bytes. It is
 * told of corrupt fragments, live point updates, context changes and quality restrictions.
 */
package com.amazon.avod.content.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The download of one stream's content for a session: it serves fragment requests from what it has
 * downloaded, and tells what is downloaded and what is still needed.
 */
public interface DownloadTask {
    /**
     * Lets a caller check whether a URI is one this task can serve before calling requestFragment.
     */
    boolean canServiceRequest(SmoothStreamingURI fragmentUri);

    void cancel();

    void dispose();

    int getAverageVideoBandwidthBps();

    long getDownloadedTimeAfterPositionInNanos(long queryStartTimeNanos);

    long getFirstAvailableTimeInNanos();

    long getLastAvailableTimeInNanos();

    long getRemainingNeededSizeInBytes();

    StreamType getStreamType();

    long getTotalNeededSizeInBytes();

    boolean hasDownloadErrors();

    boolean hasUpdatesForContentView();

    boolean isFullyDownloadedFromNanos(long queryStartTimeNanos);

    void notifyFragmentCorrupt(SmoothStreamingURI fragmentUri);

    void notifyLivePointUpdated(long livePointNanos);

    void onContentContextChanged();

    void releaseFragment(FragmentStreamRequestResult fragment);

    /**
     * The download id may be null. The request can fail with a ContentException.
     */
    FragmentStreamRequestResult requestFragment(SmoothStreamingURI fragmentUri,
            @Nullable String downloadId) throws ContentException;

    void restrictToQuality(@Nonnull QualityLevel level, long expirationTimeMillis);

    void start();
}
