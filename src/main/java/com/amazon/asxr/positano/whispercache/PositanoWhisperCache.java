/*
 * Queues reactive-cache work for the detail page entry point onto a private single-thread
 * executor, so callers return without waiting. cacheTitle wraps a title, its content type
 * converted to a video material type, and a start position into a ReactiveCacheTask. clearCache
 * queues a DestroyReactiveCache for the same entry point. Because the pool has one thread, tasks
 * run one at a time in submission order, so a clear queued after a cacheTitle runs after that
 * prepare. The optional user fixed at construction goes with every prepare.
 */
package com.amazon.asxr.positano.whispercache;

import com.amazon.asxr.positano.reactivecache.ReactiveCache;
import com.amazon.asxr.positano.reactivecache.ReactiveCacheEntryPoint;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.core.constants.UrlType;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.playbackclient.utils.VideoMaterialTypeUtils;
import com.amazon.avod.threading.ExecutorBuilder;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class PositanoWhisperCache {
    private final ReactiveCache mReactiveCache;
    private final Optional<User> mUser;
    private final ExecutorService mSingleThreadExecutor;

    /**
     * cacheTitle and clearCache both use this single entry point.
     */
    private static final ReactiveCacheEntryPoint REACTIVE_CACHE_ENTRY_POINT = ReactiveCacheEntryPoint.DetailPage;

    public PositanoWhisperCache(
        @Nonnull final ReactiveCache reactiveCache,
        @Nonnull final Optional<User> whisperCacheUser) {
        mReactiveCache = Preconditions.checkNotNull(reactiveCache, "reactiveCache");
        mUser = Preconditions.checkNotNull(whisperCacheUser, "user");
        // A single worker keeps the tasks serialized. The pool also lets its thread expire after
        // 30 seconds without work, so a cache that is not being used does not have to hold a
        // thread.
        mSingleThreadExecutor = ExecutorBuilder
            .newBuilderFor(this)
            .withFixedThreadPoolSize(1)
            .allowCoreThreadExpiry(30, TimeUnit.SECONDS)
            .build();
    }

    private void executeRunnableOnExecutor(@Nonnull final Runnable runnable) {
        Preconditions.checkNotNull(runnable);
        // Once the executor has been shut down, the runnable is dropped here rather than handed to
        // it.
        if (!mSingleThreadExecutor.isShutdown()) {
            mSingleThreadExecutor.execute(runnable);
        }
    }

    /**
     * startTime becomes the task's position and is wrapped in a present Optional when the task
     * runs, so every prepare carries a position, including 0.
     */
    public void cacheTitle(@Nonnull final String asin, @Nonnull final ContentType contentType, final long startTime) {
        executeRunnableOnExecutor(
            new ReactiveCacheTask(
                mReactiveCache,
                mUser,
                asin,
                VideoMaterialTypeUtils.fromPlayersContentType(contentType),
                startTime,
                REACTIVE_CACHE_ENTRY_POINT));
    }

    /* Destroy the ReactiveCache for this entry point. */
    public void clearCache() {
        executeRunnableOnExecutor(new DestroyReactiveCache(this.mReactiveCache, REACTIVE_CACHE_ENTRY_POINT));
    }

    /* This will destroy the ReactiveCache for the given entry point. */
    private static class DestroyReactiveCache implements Runnable {
        private final ReactiveCache mReactiveCache;
        private final ReactiveCacheEntryPoint mReactiveCacheEntryPoint;

        DestroyReactiveCache(@Nonnull final ReactiveCache reactiveCache, @Nonnull final ReactiveCacheEntryPoint reactiveCacheEntryPoint) {
            mReactiveCache = Preconditions.checkNotNull(reactiveCache, "reactiveCache");
            mReactiveCacheEntryPoint = Preconditions.checkNotNull(reactiveCacheEntryPoint, "entryPoint");
        }

        @Override
        public void run() {
            mReactiveCache.destroy(mReactiveCacheEntryPoint);
        }
    }

    /**
     * Invokes reactive cache to prepare the title.
     */
    private static class ReactiveCacheTask implements Runnable {
        private final ReactiveCache mReactiveCache;
        private final Optional<User> mUser;
        private final String mTitleId;
        private final VideoMaterialType mVideoMaterialType;
        private final long mPositionMillis;
        private final ReactiveCacheEntryPoint mReactiveCacheEntryPoint;

        ReactiveCacheTask(@Nonnull final ReactiveCache reactiveCache,
                          @Nonnull final Optional<User> whisperCacheUser,
                          @Nonnull final String titleId,
                          @Nonnull final VideoMaterialType videoMaterialType,
                          final long positionMillis,
                          @Nonnull final ReactiveCacheEntryPoint reactiveCacheEntryPoint) {
            mReactiveCache = Preconditions.checkNotNull(reactiveCache, "reactiveCache");
            mUser = Preconditions.checkNotNull(whisperCacheUser, "user");
            mTitleId = Preconditions.checkNotNull(titleId, "titleId");
            mVideoMaterialType = Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
            mPositionMillis = positionMillis;
            mReactiveCacheEntryPoint = Preconditions.checkNotNull(reactiveCacheEntryPoint, "entryPoint");
        }

        @Override
        public void run() {

            // The ContentType is converted to a VideoMaterialType in cacheTitle and to a UrlType
            // here, which is the form ReactiveCache.prepare takes.
            final UrlType urlType = UrlType.fromVideoMaterialType(mVideoMaterialType);

            // The two absent Optionals leave those prepare inputs unset, so only the title, URL
            // type, position, entry point and user are supplied.
            mReactiveCache.prepare(
                mTitleId,
                urlType,
                Optional.of(mPositionMillis),
                mReactiveCacheEntryPoint,
                Optional.absent(),
                mUser,
                Optional.absent());

        }
    }
}
