package com.amazon.asxr.positano.whispercache;

import com.google.common.base.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Policy for caching items */
public abstract class CachePolicy implements Function<WhisperCacheItem, WhisperCacheItem> {
    /**
     * Returns the item to keep, or null to drop it.
     */
    @Nullable
    @Override
    public abstract WhisperCacheItem apply(@Nonnull final WhisperCacheItem whisperCacheItem);
}
