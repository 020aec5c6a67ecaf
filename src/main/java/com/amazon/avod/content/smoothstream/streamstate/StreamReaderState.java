package com.amazon.avod.content.smoothstream.streamstate;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The state of one stream as its reader sees it: which fragments are downloaded around the play
 * head, handing them out and releasing them, and following seeks and the live point. Observers are
 * told when the state or position changes.
 */
public interface StreamReaderState {
    int getConsumptionHead();

    long getDurationAfterPositionInNanos(long positionInTitleInNanos);

    SmoothStreamingURI getEarliestExistingUri();

    @Nullable
    FragmentStreamRequestResult getFragment(SmoothStreamingURI originalRequestForData,
            @Nullable String previousFailure) throws ContentException;

    SmoothStreamingURI getLatestExistingUri();

    void markAsErrored(SmoothStreamingURI uri);

    void notifyLivePointUpdated(long livePointInNanos);

    void onSeek(long position);

    void registerObserver(StreamStateObserver observer);

    void releaseFragment(FragmentStreamRequestResult streamRequestResult);

    void restrictToQuality(@Nonnull QualityLevel level, @Nonnegative long maximumPresentationTimeInNanos);
}
