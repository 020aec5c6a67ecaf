package com.amazon.avod.media.contentcache.internal;

import com.google.common.base.Preconditions;

/**
 * Cache settings that the client application chooses at run time. A value that is not set (0)
 * leaves the server-configured value in force.
 */
public class ClientCacheConfig {
    private volatile long mMaxCacheSizeInKb;

    /**
     * @return the largest size the cache may grow to, in kilobytes, or 0 if the client has not set one
     */
    public long getMaxCacheSizeInKb() {
        return mMaxCacheSizeInKb;
    }

    /**
     * Sets the largest size the cache may grow to; 0 clears the client's choice.
     */
    public void setMaxCacheSizeInKb(final long maxCacheSizeInKb) {
        Preconditions.checkArgument(maxCacheSizeInKb >= 0, "maxCacheSizeInKb must not be negative");
        mMaxCacheSizeInKb = maxCacheSizeInKb;
    }
}
