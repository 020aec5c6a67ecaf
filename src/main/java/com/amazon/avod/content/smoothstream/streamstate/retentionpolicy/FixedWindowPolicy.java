/*
 * Keeps fragments that overlap a fixed window, from a start position to the end of the content,
 * where the end is the specification's start time plus its duration. The window does not move: the
 * playhead and context passed to shouldRetain are ignored.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * chunks are only evicted if their fragments fall outside the download window, which is
 * computed as follows: startPosition = playbackPosition, endPosition = videoStartTime + videoDuration
 *
 */
public class FixedWindowPolicy implements RetentionPolicy {

    private final long mStartPositionInNanoseconds;
    private final long mEndPositionInNanoseconds;

    @VisibleForTesting
    FixedWindowPolicy(final long startPositionInNanoseconds,
                      final long endPositionInNanoseconds) {
        mStartPositionInNanoseconds = startPositionInNanoseconds;
        mEndPositionInNanoseconds = endPositionInNanoseconds;
    }

    /**
     * The play position is captured once at construction, so later playback progress never
     * advances the window start.
     */
    public FixedWindowPolicy(@Nonnull final VideoSpecification videoSpecification,
                             final long playPositionInNanos) {
        this(playPositionInNanos,
             videoSpecification.getStartTime().getTotalNanoSeconds() + videoSpecification.getDuration().getTotalNanoSeconds());
    }

    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment, final long playHeadInNanoseconds, @Nonnull final ContentSessionContext context) {
        final long fragmentStartInNanoseconds = targetFragment.getPresentationTimeInNanos();
        final long fragmentEndInNanoseconds = fragmentStartInNanoseconds + targetFragment.getDurationInNanos();
        // Both ends are inclusive. With a window of [60 s, 3600 s], a fragment spanning 58–60 s is
        // kept, as is one starting exactly at 3600 s.
        return mStartPositionInNanoseconds <= fragmentEndInNanoseconds && fragmentStartInNanoseconds <= mEndPositionInNanoseconds;
    }

}
