/*
 * Deletes one downloaded item's content as an executor task: execute tells the listener the job
 * started, asks the content store to release the item's stored content, and turns the store's
 * running deleted-file counts into whole-percent progress against an estimate derived from the
 * title's duration. It then logs the estimate against the actual count and returns the DELETED
 * state. DownloadExecutor's deletion runner gets these tasks from DownloadExecutorTaskFactory and
 * hands the result to its listener's updateState.
 */
package com.amazon.avod.download;

import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Deletion task for an item.
 */
/*package*/ class DeletionTask<E extends Downloadable> implements DownloadExecutorTask<E> {
    /**
     * Added to every estimate, so a zero-second title still yields an estimate of 300.
     */
    private static final int SLOP_FILE_COUNT = 300;
    private final ContentStore mContentStore;
    private final E mItem;
    private final DownloadListenerInternal<E> mDeletionProgressListener;

    public DeletionTask(
            @Nonnull final ContentStore contentStore,
            @Nonnull final E workItem,
            @Nonnull final DownloadListenerInternal<E> deletionProgressListener) {
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mItem = Preconditions.checkNotNull(workItem, "workItem");
        mDeletionProgressListener = Preconditions.checkNotNull(deletionProgressListener, "deletionProgressListener");
    }

    /**
     * Has no effect, so once started a deletion runs until releaseContent returns, even when
     * DownloadExecutor cancels it because the next queued deletion changed.
     */
    @Override
    public void cancel() {
        // Do nothing
    }

    @Nonnull
    @Override
    public Result execute() {
        // Let download queue know that we have started deletion
        mDeletionProgressListener.onJobStarted(mItem);
        final DeletionTaskProgressListener progressListener = new DeletionTaskProgressListener(getEstimatedFileCount(mItem));
        // Execute the actual deletion
        mContentStore.releaseContent(
                    mItem.getSessionType(),
                    mItem.getStoragePath(),
                    PlayableContent.newPlayableContent(mItem.getSpecification()),
                    Optional.of(progressListener));
        DLog.logf("DWNLD Deleted content (%s). Estimated file count %s vs. actual file count %s. Final progress: %s",
                mItem.getSpecification().getTitleId(),
                progressListener.mEstimatedFileCount,
                progressListener.mTotalDeletedFileCount,
                progressListener.mProgress);
        // Returns DELETED with no error code whenever releaseContent returns normally; the file
        // counts do not affect the outcome.
        return new Result(Downloadable.DownloadableState.DELETED, Optional.<MediaErrorCode>absent());
    }

    @Override
    public E getItem() {
        return mItem;
    }

    private class DeletionTaskProgressListener implements DiskUtils.DeletionProgressListener {

        private final int mEstimatedFileCount;
        private int mProgress = 0;
        private int mTotalDeletedFileCount = 0;

        DeletionTaskProgressListener(final int estimatedFileCount) {
            mEstimatedFileCount = Preconditions2.checkNonNegative(estimatedFileCount, "estimatedFileCount");
        }

        @Override
        public void onProgress(@Nonnegative final int totalDeletedFileCount) {
            mTotalDeletedFileCount = totalDeletedFileCount;
            // Truncates to a whole percent and caps at 99, so progress never shows complete before
            // the result arrives: with an estimate of 2400, 600 files gives 25, and 2400 or more
            // gives 99.
            final int progress = Math.min(((int) (mTotalDeletedFileCount * 100.0f / mEstimatedFileCount)), 99);
            // Only a rise notifies the listener, so repeated counts send nothing and one deletion
            // sends at most 99 updates.
            if (progress > mProgress) {
                // Update the download queue with deletion progress to the nearest percentage
                mProgress = progress;
                mDeletionProgressListener.updateDeletionProgress(mItem, mProgress);
            }
        }
    }

    private int getEstimatedFileCount(@Nonnull final E item) {
        // Estimate the number of files from the content duration, plus a fixed slack
        final float VIDEO_SEGMENT_FACTOR = 2.1f;
        final long durationInSeconds = (long) item.getSpecification().getDuration().getTotalSeconds();
        // Multiplies in float and truncates before adding the slack: 1000 seconds gives 2100 + 300
        // = 2400.
        return ((int) (durationInSeconds * VIDEO_SEGMENT_FACTOR)) + SLOP_FILE_COUNT;
    }
}
