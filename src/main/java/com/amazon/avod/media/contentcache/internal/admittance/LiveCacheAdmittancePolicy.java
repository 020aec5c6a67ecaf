package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Checks that LIVE_CACHE records are only admitted for titles which are not already cached or prepared.
 */
public class LiveCacheAdmittancePolicy implements AdmittancePolicy {
    
    private final LiveCache mLiveCache;

    public LiveCacheAdmittancePolicy(@Nonnull final LiveCache liveCache) {
        this.mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
    }
    
    @Override
    @Nonnull
    public AdmittancePolicyResult canAdmit(@Nonnull final WritableCacheRecord record) {
        // For non-LIVE_CACHE records, the LiveCache is never consulted.
        if (record.getSessionType() != ContentSessionType.LIVE_CACHE) {
            // There's only one condition we care about
            return AdmittancePolicyResult.ALLOWED;
        }

        // At this point, we must have LIVE_CACHE session type.
        // Now check if titleId is already cached or prepared. If yes, don't admit it.
        final String titleId = record.getSpecification().getTitleId();
        // This reuses DENIED_CACHING_NOT_PERMITTED, so callers cannot tell this denial from a
        // foreground-application block by the result alone.
        if (mLiveCache.isTitleCachedOrPrepared(titleId)) {
            DLog.logf("LiveCache: Denied admittance as titleId: %s is already cached or prepared", titleId);
            return AdmittancePolicyResult.DENIED_CACHING_NOT_PERMITTED;
        } else {
            DLog.logf("LiveCache: Admitted titleId: %s", titleId);
            return AdmittancePolicyResult.ALLOWED;
        }
    }
}
