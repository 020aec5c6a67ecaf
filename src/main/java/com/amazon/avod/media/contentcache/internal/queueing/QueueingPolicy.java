package com.amazon.avod.media.contentcache.internal.queueing;

import com.amazon.avod.media.contentcache.CacheRequest;

/**
 * Decides whether a cache request may be queued for download.
 */
public interface QueueingPolicy {
    boolean canQueue(CacheRequest request);
}
