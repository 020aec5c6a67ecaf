package com.amazon.avod.media.contentcache.internal.admittance;

/**
 * The answer of an {@link AdmittancePolicy}.
 */
public enum AdmittancePolicyResult {
    /** The record may be cached now. */
    ALLOWED,
    /** The cache holds as many records as it may. */
    DENIED_CACHE_FULL,
    /** There is not enough free disk space. */
    DENIED_DISK_FULL,
    /** The record is to be cached later. */
    DENIED_DEFERRED,
    /** Caching is not allowed in the current situation. */
    DENIED_CACHING_NOT_PERMITTED
}
