package com.amazon.avod.cache;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.json.NamedEnum;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines the policy for updating the cache contents.
 */
public enum CacheUpdatePolicy implements NamedEnum, MetricParameter {

    /**
     * Stale While Refresh: silently refreshing while serving the data in memory, returning data even if it's stale.
     */
    StaleWhileRefresh("StaleWhileRefresh", 0),

    /**
     * Stale if Error: returning data even if it's stale only on a data retrieval error.
     */
    StaleIfError("StaleIfError", 1),

    /**
     * Never Stale: the current cached model (regardless of its freshness) is always returned, regardless of
     * failure conditions.
     */
    NeverStale("NeverStale", 2);

    private final String mName;
    /**
     * Ranks leniency: higher is more lenient. determineCachePolicyToUse relies on this, so
     * reordering priorities changes which policy wins.
     */
    private final int mPriority;

    CacheUpdatePolicy(final String name, final int priority) {
        this.mName = name;
        this.mPriority = priority;
    }

    /**
     * Determines the correct cache policy to use between two policies
     * We want to ensure that caches always use the most lenient policy.
     *
     * @param policy1 Any Cache Update Policy
     * @param policy2 Any Cache Update Policy
     * @return The Cache Update Policy that will be most lenient with refreshing the cache
     */
    @Nonnull
    public static CacheUpdatePolicy determineCachePolicyToUse(@Nonnull final CacheUpdatePolicy policy1,
                                                              @Nonnull final CacheUpdatePolicy policy2) {
        // On a tie policy2 is returned, which is the same constant since priorities are unique.
        // Example: StaleWhileRefresh (0) and NeverStale (2) give NeverStale.
        return policy1.mPriority > policy2.mPriority ? policy1 : policy2;
    }

    /**
     * Look up a CacheUpdatePolicy given the string value used to serialize it, ignoring case.
     *
     * @param value Value to lookup, may be null; if value is null or matches no policy, Optional.absent() will be returned.
     * @return The CacheUpdatePolicy represented by that string, or Optional.absent().
     */
    @Nonnull
    public static Optional<CacheUpdatePolicy> fromString(@Nullable final String value) {
        for (final CacheUpdatePolicy policy : CacheUpdatePolicy.values()) {
            // equalsIgnoreCase(null) is false, so a null value falls through to absent.
            if (policy.getValue().equalsIgnoreCase(value)) {
                return Optional.of(policy);
            }
        }

        return Optional.absent();
    }

    @Override
    @JsonValue
    public String getValue() {
        // This name is both the JSON form and what fromString matches.
        return mName;
    }
    
    @Override
    @Nonnull
    public String toReportableString() {
        return mName;
    }
}
