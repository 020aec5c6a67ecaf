package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

/**
 * Retention policy class, assess if a fragment should be retained, based on some conditions captured by the sub class.
 *
 */
public class SlidingWindowPolicy implements RetentionPolicy {
    private final long mLookBehindInNanoseconds;
    private final long mLookAheadInNanoseconds;

    /**
     * Will return true iff the fragment to be retained falls within the sliding window defined by the intervals
     * [current - lookBehind, current + lookAhead]
     */
    public SlidingWindowPolicy(final long lookBehindInNanoseconds, long lookAheadInNanoseconds) {
        mLookBehindInNanoseconds = lookBehindInNanoseconds;
        mLookAheadInNanoseconds = lookAheadInNanoseconds;
    }

    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment, final long playHeadInNanoseconds, @Nonnull final ContentSessionContext context) {
        // Expired fragments are dropped regardless of their position.
        if (targetFragment.isExpired()) {
            return false;
        }

        // Start is clamped at 0, while the end is not capped. Example: playhead 10 s, look-behind
        // 30 s, look-ahead 60 s gives the window [0, 70 s].
        final long windowStartInNanoseconds = Math.max(playHeadInNanoseconds - mLookBehindInNanoseconds, 0);
        final long windowEndInNanoseconds = playHeadInNanoseconds + mLookAheadInNanoseconds;

        final long fragmentStartInNanoseconds = targetFragment.getPresentationTimeInNanos();
        final long fragmentEndInNanoseconds = fragmentStartInNanoseconds + targetFragment.getDurationInNanos();

        // Inclusive overlap: a fragment ending exactly at the window start, or starting exactly at
        // the window end, is kept.
        return windowStartInNanoseconds <= fragmentEndInNanoseconds && fragmentStartInNanoseconds <= windowEndInNanoseconds;
    }
}
