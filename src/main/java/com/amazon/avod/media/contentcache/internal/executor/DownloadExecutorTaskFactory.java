/*
 * Builds the executor task for a queue item based on its download state. QUEUED items get a
 * download task wired with the DRM system, session factory, QoS factory, URL fetcher, renderer
 * scheme controller and live cache. Items marked for deletion get a deletion task that uses only
 * the content store. The factory holds these dependencies so that each new task receives the same
 * shared instances.
 */
package com.amazon.avod.media.contentcache.internal.executor;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.download.Downloadable;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

class DownloadExecutorTaskFactory {

    private final BaseDrmSystem mDrmSystem;
    private final ContentSessionFactory mContentSessionFactory;
    private final ContentStore mContentStore;
    private final QoSEventManagerFactory mQoSEventManagerFactory;
    private final ContentUrlFetcher mUrlFetcher;
    private final RendererSchemeController mRendererSchemeController;
    private final LiveCache mLiveCache;

    public DownloadExecutorTaskFactory(final BaseDrmSystem drmSystem,
                                       final ContentSessionFactory contentSessionFactory,
                                       final ContentStore contentStore,
                                       final QoSEventManagerFactory qoSEventManagerFactory,
                                       final ContentUrlFetcher urlFetcher,
                                       @Nonnull final RendererSchemeController rendererSchemeController,
                                       @Nonnull final LiveCache liveCache) {
        this.mDrmSystem = drmSystem;
        this.mContentSessionFactory = contentSessionFactory;
        this.mContentStore = contentStore;
        this.mQoSEventManagerFactory = qoSEventManagerFactory;
        this.mUrlFetcher = urlFetcher;
        // Only these two dependencies are null-checked; the others are stored as given.
        this.mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        this.mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
    }

    public DownloadExecutorTask newTaskForItem(final Downloadable item) {
        final DownloadExecutorTask task;
        // For example, an item in DELETE_IMMEDIATELY or TOMBSTONED falls through to the same
        // DeletionTask, while a QUEUED item starts a download.
        switch (item.getDownloadableState()) {
            case QUEUED:
                task = new DownloadTask(mDrmSystem,
                        mContentSessionFactory,
                        item,
                        mQoSEventManagerFactory,
                        mUrlFetcher,
                        mRendererSchemeController,
                        mLiveCache);
                break;
            case DELETE_IMMEDIATELY:
            case TOMBSTONED:
                task = new DeletionTask(mContentStore, item);
                break;
            // Any other state, such as DELETED, throws. Inside the executor's runner this
            // exception ends the pass after its finally block marks the runner stopped.
            default:
                throw new IllegalStateException("Unexpected DownloadItemState!");
        }

        return task;
    }
}
