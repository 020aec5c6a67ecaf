package com.amazon.avod.media.contentcache.internal.queueing;

import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Queues every request, except those for titles the user is not entitled to watch while the
 * configuration blocks caching of unowned content.
 */
public class DefaultQueueingPolicy implements QueueingPolicy {
    private final CacheConfig mConfig;

    public DefaultQueueingPolicy(@Nonnull final CacheConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Override
    public boolean canQueue(final CacheRequest request) {
        Preconditions.checkNotNull(request, "request");
        if (!request.isEntitledToWatch() && mConfig.shouldBlockCachingOfUnownedContent()) {
            DLog.logf("Not queueing unowned title %s for caching", request.getVideoSpecification());
            return false;
        }
        return true;
    }
}
