package com.amazon.avod.playback;

import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The timing of a live event: when it started, how long it lasts and how far back viewers may seek. Each value
 * can be overridden for debugging through {@link PlaybackDebugOverride}, where a negative value means no override.
 */
@Immutable
public final class LiveEventInfo {
    private final long mDurationMillis;
    private final long mStartTimeMillis;
    private final long mLookBackDurationMillis;
    private final boolean mIsDynamic;

    private LiveEventInfo(final long durationMillis,
                          final long startTimeMillis,
                          final long lookBackDurationMillis,
                          final boolean isDynamic) {
        mDurationMillis = durationMillis;
        mStartTimeMillis = startTimeMillis;
        mLookBackDurationMillis = lookBackDurationMillis;
        mIsDynamic = isDynamic;
    }

    /**
     * @param durationMillis the event's duration
     * @param startTimeMillis the event's start, as UTC milliseconds
     * @param lookBackDurationMillis how far back from the live position viewers may seek
     * @param debugOverride debug values that replace the given ones where set
     * @param isDynamic whether the stream is still growing (live); null is taken as not
     */
    @Nonnull
    public static LiveEventInfo newLiveEventInfo(final long durationMillis,
                                                 final long startTimeMillis,
                                                 final long lookBackDurationMillis,
                                                 @Nonnull final PlaybackDebugOverride debugOverride,
                                                 @Nullable final Boolean isDynamic) {
        Preconditions.checkNotNull(debugOverride, "debugOverride");
        return new LiveEventInfo(
                overrideIfSet(durationMillis, debugOverride.getLiveEventDurationMillis()),
                overrideIfSet(startTimeMillis, debugOverride.getLiveEventStartTimeMillis()),
                overrideIfSet(lookBackDurationMillis, debugOverride.getLiveEventLookBackDurationMillis()),
                Boolean.TRUE.equals(isDynamic));
    }

    private static long overrideIfSet(final long value, final long override) {
        return override >= 0 ? override : value;
    }

    public long getDurationMillis() {
        return mDurationMillis;
    }

    public long getStartTimeMillis() {
        return mStartTimeMillis;
    }

    public long getLookBackDurationMillis() {
        return mLookBackDurationMillis;
    }

    /**
     * @return the end of the event, as UTC milliseconds
     */
    public long getEndTimeMillis() {
        return mStartTimeMillis + mDurationMillis;
    }

    public boolean isDynamic() {
        return mIsDynamic;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("durationMillis", mDurationMillis)
                .add("startTimeMillis", mStartTimeMillis)
                .add("lookBackDurationMillis", mLookBackDurationMillis)
                .add("isDynamic", mIsDynamic)
                .toString();
    }
}
