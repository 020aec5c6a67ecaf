package com.amazon.avod.media.contentcache.internal.retry;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Retries a record until it has been tried the configured number of times; live cache records
 * have their own, lower, limit.
 */
public class AttemptBasedRetryPolicy implements RetryPolicy {
    private final CacheConfig mConfig;

    public AttemptBasedRetryPolicy(@Nonnull final CacheConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Override
    public boolean canRetry(final WritableCacheRecord record) {
        Preconditions.checkNotNull(record, "record");
        final int maxTries = record.getSessionType() == ContentSessionType.LIVE_CACHE
                ? mConfig.getLiveMaxNumberOfTries()
                : mConfig.getMaxNumberOfTries();
        return record.getNumberOfAttempts() < maxTries;
    }
}
