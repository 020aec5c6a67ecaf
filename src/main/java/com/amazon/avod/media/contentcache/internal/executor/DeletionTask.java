/*
 * Performs the deletion step for an item. It releases the item's content from the content store
 * unless the session type is LIVE_CACHE, then reports the DELETED state.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.download.Downloadable;
import com.google.common.base.Optional;

class DeletionTask implements DownloadExecutorTask {

    private final ContentStore mContentStore;
    private final Downloadable mItem;

    public DeletionTask(final ContentStore contentStore,
                        final Downloadable item) {
        mContentStore = contentStore;
        mItem = item;
    }

    @Override
    public Result execute() {
        // LIVE_CACHE items skip the content-store release and go straight to the DELETED result.
        if (mItem.getSessionType() != ContentSessionType.LIVE_CACHE) {
            mContentStore.releaseContent(mItem.getSessionType(), null, PlayableContent.newPlayableContent(mItem.getSpecification()));
        }
        // No session data is reported, and the item's offline key id is carried over as an
        // Optional that is absent when the item has none.
        return new Result(
                Downloadable.DownloadableState.DELETED,
                null,
                Optional.fromNullable(mItem.getOfflineKeyId()));    // need to preserve the offlineKeyId
    }

    /**
     * Nothing to interrupt: all the work happens synchronously inside execute.
     */
    @Override
    public void cancel() { /* NA */ }
}
