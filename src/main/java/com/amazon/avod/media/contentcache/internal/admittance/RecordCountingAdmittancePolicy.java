/*
 * Admits a new cache record only while the count of stored records, excluding those still QUEUED,
 * is below the configured maximum. The record passed in is not inspected.
 */
package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.download.Downloadable;
import com.amazon.avod.media.contentcache.internal.CacheConfig;
import com.amazon.avod.media.contentcache.internal.CachedContentPersistence;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;

/**
 * An {@link AdmittancePolicy} that permits new requests only when the number of records in the DB
 * (discounting 'QUEUED' records), is under some maximum number.
 */
public class RecordCountingAdmittancePolicy implements AdmittancePolicy {

    private final CacheConfig mConfig;
    private final CachedContentPersistence mPersistence;

    public RecordCountingAdmittancePolicy(final CacheConfig config,
                                          final CachedContentPersistence persistence) {
        this.mConfig = config;
        this.mPersistence = persistence;
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        final long totalRecords = mPersistence.getTotalRecords();
        final long numQueued = mPersistence.getNumRecordsByState(Downloadable.DownloadableState.QUEUED);
        // With 120 total records and 30 queued, 90 count against the limit; a maximum of 100
        // allows the request. Because the comparison is strict, a count of exactly 100 is denied
        // as cache full.
        if ((totalRecords - numQueued) < mConfig.getMaxNumberOfCacheRecords()) {
            return AdmittancePolicyResult.ALLOWED;
        } else {
            return AdmittancePolicyResult.DENIED_CACHE_FULL;
        }
    }

}
