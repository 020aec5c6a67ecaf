package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.download.Downloadable;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The queue of items the {@link DownloadExecutor} works on.
 */
public interface DownloadQueue {
    /**
     * @return the next item to work on, or null if there is none now
     */
    @Nullable
    Downloadable getNextItem();

    /**
     * Records the new state of an item.
     *
     * @param item the item
     * @param newState its new state
     * @param contentSession the session that downloaded it, if any
     * @param optionalOfflineKeyId the id of its offline license, if any
     */
    void updateItem(@Nonnull Downloadable item, Downloadable.DownloadableState newState,
            @Nullable ContentSession contentSession, @Nonnull Optional<String> optionalOfflineKeyId);
}
