package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;

/**
 * Decides whether a queued record may be cached now.
 */
public interface AdmittancePolicy {
    /**
     * @return ALLOWED if the record may be cached now, else why not
     */
    AdmittancePolicyResult canAdmit(WritableCacheRecord record);
}
