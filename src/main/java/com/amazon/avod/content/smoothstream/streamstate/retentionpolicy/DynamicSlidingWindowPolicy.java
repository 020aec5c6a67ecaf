/*
 * Decides whether a buffered live fragment is kept, given the playhead. It keeps fragments that
 * overlap a window running from the playhead minus a look-behind, clamped at zero, to the playhead
 * plus a look-ahead. The look-ahead is the smaller of the configured streaming future buffer and
 * the distance left to the live threshold after subtracting the current dynamic front margin. The
 * live threshold is the session's media time window end plus the live future buffer. Config values
 * are read through the heuristics on every call, so the window can change between calls. Expired
 * fragments, and any lookup that throws IndexOutOfBoundsException, are dropped.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionState;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.playback.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Live RetentionPolicy whose look-ahead window is bounded by the live threshold
 * and the current dynamic front margin.
 */
public class DynamicSlidingWindowPolicy implements RetentionPolicy {

    private final ContentSessionState mContentSessionState;
    private final SmoothStreamingPlaybackConfig mConfig;
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    private final Heuristics mHeuristics;

    /**
     * Package-private so the configs can be supplied directly; the public constructor below passes
     * the shared config singletons.
     */
    DynamicSlidingWindowPolicy(@Nonnull final ContentSessionState contentSessionState,
                               @Nonnull final SmoothStreamingPlaybackConfig config,
                               @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                               @Nonnull final Heuristics heuristics) {
        mContentSessionState = Preconditions.checkNotNull(contentSessionState, "contentSessionState");
        mConfig = Preconditions.checkNotNull(config, "config");
        mLiveStreamingPlaybackConfig = Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        mHeuristics = Preconditions.checkNotNull(heuristics, "heuristics");
    }

    public DynamicSlidingWindowPolicy(final ContentSessionState contentSessionState, final Heuristics heuristics) {
        this(contentSessionState, SmoothStreamingPlaybackConfig.INSTANCE, LiveStreamingPlaybackConfig.getInstance(), heuristics);
    }

    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment, final long playHeadInNanoseconds, @Nonnull final ContentSessionContext context) {
        boolean shouldRetain = false;
        try {
            if (targetFragment.isExpired()) {
                shouldRetain = false;
                DLog.devf("DynamicSlidingWindowPolicy: targetFragment %s is expired, playheadInNanos: %d ", targetFragment, playHeadInNanoseconds);
            } else {
                final TimeUnit timeUnit = TimeUnit.SECONDS;
                // With a window end of 100 s and a live future buffer of 10 s, the threshold is
                // 110 s.
                final long currentLiveThresholdInNanoseconds = mContentSessionState.getMediaTimeWindowEndNanos()
                        + timeUnit.toNanos(mLiveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(mHeuristics));

                // Continuing the example, with a 30 s streaming buffer, a playhead at 95 s and an
                // 8 s front margin, the look-ahead is min(30, 110 - 95 - 8) = 7 s. If the playhead
                // is already within the margin of the threshold, the second term is negative and
                // the window end falls behind the playhead.
                final long lookAheadInNanoseconds = Math.min(timeUnit.toNanos(mConfig.getStreamingFutureBufferSizeSeconds(mHeuristics)),
                        currentLiveThresholdInNanoseconds - playHeadInNanoseconds - mContentSessionState.getLiveDynamicFrontMargin().getCurrentFrontMarginNanos());
                final long lookBehindInNanoseconds = timeUnit.toNanos(mConfig.getStreamingPastBufferSizeSeconds(mHeuristics));
                // Clamped so the window never starts before media time zero.
                final long windowStartInNanoseconds = Math.max(playHeadInNanoseconds - lookBehindInNanoseconds, 0L);
                final long windowEndInNanoseconds = playHeadInNanoseconds + lookAheadInNanoseconds;
                final long fragmentStartInNanoseconds = targetFragment.getPresentationTimeInNanos();
                final long fragmentEndInNanoseconds = fragmentStartInNanoseconds + targetFragment.getDurationInNanos();
                // The overlap test includes both ends. With a 20 s look-behind the window is [75
                // s, 102 s], so a fragment spanning 70–75 s is kept and one starting at 103 s is
                // dropped.
                if (windowStartInNanoseconds <= fragmentEndInNanoseconds && fragmentStartInNanoseconds <= windowEndInNanoseconds) {
                    shouldRetain = true;
                } else {
                    shouldRetain = false;
                    DLog.devf("DynamicSlidingWindowPolicy: targetFragment %s should be deleted, playHeadInNanoseconds %d, currentLiveThresholdInNanoseconds %d, lookAheadInNanoseconds %d, windowStartInNanoseconds %d, windowEndInNanoseconds %d, fragmentRange %s",
                            targetFragment, playHeadInNanoseconds, currentLiveThresholdInNanoseconds, lookAheadInNanoseconds, windowStartInNanoseconds, windowEndInNanoseconds, String.format("[%s-%s]", Long.toString(fragmentStartInNanoseconds), Long.toString(fragmentEndInNanoseconds)));
                }
            }
        } catch (IndexOutOfBoundsException ioob) {
            // The fragment could not be located; do not retain it.
            DLog.exceptionf(ioob, "DynamicSlidingWindowPolicy throwing IOOBE: ");
            // An IndexOutOfBoundsException from any call in the try block is treated as a fragment
            // that cannot be located, so it is not retained.
            shouldRetain = false;
        }
        return shouldRetain;
    }

}
