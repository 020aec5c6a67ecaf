package com.amazon.avod.media.contentcache;

import com.amazon.avod.media.contentcache.internal.PrioritizingVideoCacheManager;

import dagger.Provides;

import javax.inject.Singleton;

/**
 * A Dagger Module for the content cache.
 */
@dagger.Module
public class ContentCachingModule_Dagger {

    /**
     * @return the {@link VideoCacheManager}, which is the prioritizing cache manager
     */
    @Provides
    @Singleton
    VideoCacheManager provideCacheManager(final PrioritizingVideoCacheManager manager) {
        return manager;
    }
}
