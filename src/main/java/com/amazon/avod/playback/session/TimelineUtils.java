package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.media.TimeSpan;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

/**
 * Utility methods for determining various aspects of the Session Timeline.
 */
public class TimelineUtils {
    private final TimeSpan mResumeMarginFromEnd;
    private final TimeSpan mRequiredCacheSizeForPlayback;
    private final TimeSpan mSeekingBeyondEndMargin;

    public TimelineUtils() {
        // Resume and cache margins come from the streaming config; the seek margin is fixed at 2
        // seconds.
        this(SmoothStreamingPlaybackConfig.INSTANCE.getLastResumablePositionFromEndOfContent(),
                SmoothStreamingPlaybackConfig.INSTANCE.getRequiredCacheSizeForProgressivePlayback(), TimeSpan.fromSeconds(2.0));
    }

    @VisibleForTesting
    TimelineUtils(final TimeSpan resumeMargin, final TimeSpan requiredCacheSizeForPlayback,
                  final TimeSpan seekingBeyondEndMargin) {
        mResumeMarginFromEnd = resumeMargin;
        mRequiredCacheSizeForPlayback = requiredCacheSizeForPlayback;
        mSeekingBeyondEndMargin = seekingBeyondEndMargin;
    }

    /**
     * Computes the last position playback may resume from, keeping the configured margin from the end of
     * the content. Live streams have no such limit.
     *
     * @param contentSession The current session of the playing title
     * @return Last resumable position
     */
    public TimeSpan getLastResumablePosition(final ContentSession contentSession) {
        final ContentSessionContext context = contentSession.getContext();
        Preconditions.checkNotNull(context, "context");

        // Live streams return MAX_VALUE, so resume is never clamped; seeking has no such
        // exception.
        return context.getSpecification().isLiveStream() ?
                TimeSpan.MAX_VALUE : getLastValidPosition(contentSession, mResumeMarginFromEnd);
    }

    /**
     * Computes the last position that may be seeked to, keeping the seeking margin from the end of the content.
     *
     * @param contentSession The current session of the playing title
     * @return Last seekable position
     */
    public TimeSpan getLastSeekablePosition(final ContentSession contentSession) {
        return getLastValidPosition(contentSession, mSeekingBeyondEndMargin);
    }

    @VisibleForTesting
    TimeSpan getLastValidPosition(final ContentSession contentSession, final TimeSpan margin) {
        // Null fails with IllegalStateException rather than a NullPointerException.
        Preconditions.checkState(contentSession != null);

        final TimeSpan lastAvailableTime;
        final TimeSpan leadingMargin;

        final ContentSessionContext context = contentSession.getContext();
        // Downloads may be partial, so the limit is what is available so far, less the cache
        // needed to keep playing. E.g. 60s available, 10s cache and a 2s margin give 48s.
        if (context.isDownload()) {
            lastAvailableTime = contentSession.getLastAvailableTime();
            leadingMargin = TimeSpan.add(mRequiredCacheSizeForPlayback, margin);
        } else {
            lastAvailableTime = context.getDuration();
            leadingMargin = margin;
        }

        // Clamps to zero when the content is shorter than the margin, e.g. 1s of content with a 2s
        // margin.
        return lastAvailableTime.compareTo(leadingMargin) < 0 ? TimeSpan.ZERO
                : TimeSpan.difference(lastAvailableTime, leadingMargin);
    }
}
