package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.download.Downloadable;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * execute() runs on the executor thread, while cancel() may be called from any thread. execute()
 * must still return a Result after cancellation, because the runner writes it back to the queue.
 */
interface DownloadExecutorTask {
    Result execute();
    void cancel();

    public class Result {
        private final Downloadable.DownloadableState mNewState;
        private final ContentSession mSessionData;
        /**
         * Never null; Optional.absent() stands for no key.
         */
        private final Optional<String> mOfflineKeyId;

        public Result(@Nonnull final Downloadable.DownloadableState newState,
                      @Nullable final ContentSession sessionData,
                      @Nonnull final Optional<String> offlineKeyId) {
            this.mNewState = Preconditions.checkNotNull(newState, "newState");
            this.mSessionData = sessionData;
            this.mOfflineKeyId = Preconditions.checkNotNull(offlineKeyId, "offlineKeyId");
        }

        @Nonnull
        public Downloadable.DownloadableState getNewState() {
            return mNewState;
        }

        @Nonnull
        public Optional<String> getOfflineKeyId() {
            return mOfflineKeyId;
        }

        @Nullable
        public ContentSession getSessionData() {
            return mSessionData;
        }

        /**
         * Returns a new Result that will have the same {@link #getNewState() newState} and {@link #getSessionData() sessionData}
         * as this {@link Result}, and a new {@code offlineKeyId}.
         * 
         * @return The new result.
         * 
         * @throws NullPointerException If {@code offlineKeyId} is {@code null}.
         */
        public Result updateOfflineKeyId(@Nonnull final Optional<String> offlineKeyId) {
            Preconditions.checkNotNull(offlineKeyId, "offlineKeyId");
            // The session data reference is passed on as is, and only the key changes.
            return new Result(getNewState(), getSessionData(), offlineKeyId);
        }
    }
}
