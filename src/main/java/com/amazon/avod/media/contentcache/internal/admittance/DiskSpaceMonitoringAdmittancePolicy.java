/*
 * Decides whether a new cache record may be written by checking two limits in order. First it
 * compares the persisted cache size in KB against a maximum, then it compares free filesystem
 * bytes against a configured minimum. The first limit that fails returns its own denial, so a full
 * cache is reported ahead of a full disk. The record argument is never inspected; the answer
 * depends only on the current persistence and filesystem state.
 */
package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.ClientCacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An {@link AdmittancePolicy} implementation that permits requests for new caching attempts
 * only while the filesystem has room available and the size of the cached content does not
 * exceed the configured maximum.
 */
public class DiskSpaceMonitoringAdmittancePolicy implements AdmittancePolicy {
    
    private final CacheConfig mConfig;
    private final CachedContentPersistence mPersistence;
    private final FileSystem mFileSystem;
    private final ClientCacheConfig mClientCacheConfig;

    public DiskSpaceMonitoringAdmittancePolicy(final CacheConfig config,
            final CachedContentPersistence persistence,
            final FileSystem fileSystem,
            @Nonnull final ClientCacheConfig clientCacheConfig) {
        this.mConfig = config;
        this.mPersistence = persistence;
        this.mFileSystem = fileSystem;
        // Only the client config is null-checked here; the other three collaborators are stored as
        // given.
        this.mClientCacheConfig = Preconditions.checkNotNull(clientCacheConfig, "ClientCacheConfig");
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        final long curCacheSizeKb;
        final long maxCacheSizeKb;
        
        // Read on every call, so the size reflects writes made since the previous admission.
        curCacheSizeKb = mPersistence.getTotalCacheFilesizeKb();
        // A positive client-configured maximum takes precedence over the default
        if(mClientCacheConfig.getMaxCacheSizeInKb() > 0) {
            maxCacheSizeKb = mClientCacheConfig.getMaxCacheSizeInKb();
        } else {
            maxCacheSizeKb = mConfig.getMaxCacheSizeInKb();
        }
        
        // The comparison is strict, so a cache exactly at the limit is still admitted. With a
        // maximum of 500000 KB, 500000 passes and 500001 is denied. One admitted record can
        // therefore push the total past the maximum.
        if (curCacheSizeKb > maxCacheSizeKb) {
            DLog.logf("Cannot admit; cache is at %s/%s KB", curCacheSizeKb, maxCacheSizeKb);
            return AdmittancePolicyResult.DENIED_CACHE_FULL;
        }
        
        final long availableSpaceInBytes = mFileSystem.getRemainingDiskSpaceInBytes();
        // This threshold is in bytes, unlike the KB cache limits above.
        final long minimumAvailableSpaceInBytes = mConfig.getMinimalFreeSpaceInBytes();
        
        // Equal free space passes. With a minimum of 1000 bytes and exactly 1000 available, the
        // request is allowed.
        if (minimumAvailableSpaceInBytes > availableSpaceInBytes) {
            DLog.logf("Cannot admit; disk free space is at %s/%s bytes", availableSpaceInBytes, minimumAvailableSpaceInBytes);
            return AdmittancePolicyResult.DENIED_DISK_FULL;
        }
                
        return AdmittancePolicyResult.ALLOWED;
    }
}
