/*
 * Pairs a SubtitleCollection with the time window it covers, where the window is half-open: the
 * start is included and the end is excluded.
 */
package com.amazon.avod.playbackclient.subtitle.internal;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Represents a fragment of a set of subtitles.
 */
public class SubtitleFragment {
    private final SubtitleCollection mSubtitleCollection;
    private final long mStartTimeInclusive;
    private final long mEndTimeExclusive;

    public SubtitleFragment(@Nonnull final SubtitleCollection subtitleCollection,
                            final long startTimeInclusive,
                            final long endTimeExclusive) {
        mSubtitleCollection = Preconditions.checkNotNull(subtitleCollection, "subtitleCollection");
        mStartTimeInclusive = startTimeInclusive;
        mEndTimeExclusive = endTimeExclusive;
    }

    public long getEndTimeExclusive() {
        return mEndTimeExclusive;
    }

    public long getStartTimeInclusive() {
        return mStartTimeInclusive;
    }

    public SubtitleCollection getSubtitleCollection() {
        return mSubtitleCollection;
    }

    /**
     * Tests membership in the half-open window: with start 1000 and end 2000, keys 1000 and 1999
     * match but 2000 does not, so two adjacent fragments sharing a boundary never both claim it.
     */
    public boolean isFragmentAt(final Long childKey) {
        return childKey >= mStartTimeInclusive && childKey < mEndTimeExclusive;
    }
}
