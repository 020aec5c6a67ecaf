/*
 * Decides whether playback may start or resume at a timestamp. It compares the timestamp's share
 * of the content duration with the task's playable download ratio, which is reduced by a
 * percentage unless it is exactly 1. Starting and resuming use the same check, which returns one
 * of two shared result instances.
 */
package com.amazon.avod.content.backgrounddownload;

import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.readytowatch.ReadyToWatchResult;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * {@link ReadyToWatch} class to decide whether a download is ready to watch at a given time.
 */
class SingleFileDownloaderReadyToWatch implements ReadyToWatch {

    /**
     * Fixed results returned by the check, so no new ReadyToWatchResult is built per call.
     */
    private static final ReadyToWatchResult ALWAYS_READY_TO_WATCH = new ReadyToWatchResult(0, 0);
    private static final ReadyToWatchResult NOT_READY_TO_WATCH = new ReadyToWatchResult(1, 1);

    private final DownloadTask mDownloadTask;

    private final TimeSpan mContentDuration;

    private final int mDeltaPercentage;

    SingleFileDownloaderReadyToWatch(@Nonnull final DownloadTask downloadTask,
                              @Nonnull final TimeSpan contentDuration,
                              @Nonnegative final int deltaPercentage) {
        mDownloadTask = Preconditions.checkNotNull(downloadTask, "downloadTask");
        mContentDuration = Preconditions.checkNotNull(contentDuration, "contentDuration");
        // A value outside 0 to 100 throws IllegalStateException, so the reduction factor stays
        // between 0 and 1.
        Preconditions.checkState(deltaPercentage >= 0 && deltaPercentage <= 100, "deltaPercentage must be between 0 and 100");
        mDeltaPercentage = deltaPercentage;
    }

    /**
     * A ratio of 0.5 with a delta of 10 becomes 0.45. A ratio of exactly 1 is left unchanged, so a
     * finished download passes for any timestamp before the end.
     */
    private float getDeltaAdjustedDownloadRatio() {
        float playableDownloadRatio = mDownloadTask.getPlayableDownloadRatio();
        if (playableDownloadRatio != 1) {
            return playableDownloadRatio * ((100 - mDeltaPercentage)/100f);
        } else {
            return playableDownloadRatio;
        }
    }

    private ReadyToWatchResult isReadyToWatchFromTimeInNanos(final long timestampNanos) {
        long totalNanoSeconds = mContentDuration.getTotalNanoSeconds();
        // A zero duration gives a ratio of 0, which passes whenever the adjusted ratio is above 0.
        // Otherwise, 30 minutes into 60 gives 0.5, which fails against 0.45 and returns not ready.
        final float timestampRatio = totalNanoSeconds == 0 ? totalNanoSeconds : ((float)timestampNanos / (float)totalNanoSeconds);
        return timestampRatio < getDeltaAdjustedDownloadRatio() ? ALWAYS_READY_TO_WATCH : NOT_READY_TO_WATCH;
    }

    @Override
    public ReadyToWatchResult canResumeFromTimeInNanos(final long timestampNanos) {
        return isReadyToWatchFromTimeInNanos(timestampNanos);
    }

    @Override
    public ReadyToWatchResult canStartWatchingFromTimeInNanos(final long timestampNanos) {
        return isReadyToWatchFromTimeInNanos(timestampNanos);
    }
}
