package com.amazon.avod.download;

import com.amazon.avod.media.error.MediaErrorCode;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A task which perform actions on an item.
 *
 * @param <E>
 *     The specific DownloadQueue item type.
 */
public interface DownloadExecutorTask<E extends Downloadable> {
    /**
     * Cancel the running task.
     */
    void cancel();

    /**
     * Execute the task.
     *
     * @return the result of the task run
     */
    @Nonnull
    Result execute();

    /**
     * Holds the minimum item state information of an executed task.
     */
    class Result {
        /**
         * Passed by the runner to updateState after every execute(). Both fields are non-null;
         * absent means no error code.
         */
        private final Downloadable.DownloadableState mNewState;
        private final Optional<MediaErrorCode> mErrorCode;

        public Result(
                @Nonnull final Downloadable.DownloadableState newState,
                @Nonnull final Optional<MediaErrorCode> errorCode) {
            mNewState = Preconditions.checkNotNull(newState, "newState");
            mErrorCode = Preconditions.checkNotNull(errorCode, "errorCode");
        }

        @Nonnull
        public Optional<MediaErrorCode> getErrorCode() {
            return mErrorCode;
        }

        @Nonnull
        public Downloadable.DownloadableState getNewState() {
            return mNewState;
        }
    }

    /**
     * @return The item this task operates on.
     */
    public E getItem();
}
