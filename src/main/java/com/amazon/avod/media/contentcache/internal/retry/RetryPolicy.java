package com.amazon.avod.media.contentcache.internal.retry;

import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;

/**
 * Decides whether a record whose caching failed may be tried again.
 */
public interface RetryPolicy {
    boolean canRetry(WritableCacheRecord record);
}
