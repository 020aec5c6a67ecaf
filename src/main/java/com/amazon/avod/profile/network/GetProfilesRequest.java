/*
 * Prioritized cache request for an account's profile list, carrying the account id that
 * ProfileNetworkCaller.get uses for authentication and a cache name that doubles as the metric
 * prefix.
 */
package com.amazon.avod.profile.network;

import com.amazon.avod.cache.PrioritizedRequest;
import com.amazon.avod.http.RequestPriority;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Request object for GetProfiles.
 */
public class GetProfilesRequest extends PrioritizedRequest {
    private final String mAccountId;
    private final String mCacheName;

    public GetProfilesRequest(@Nonnull final RequestPriority priority,
                              @Nonnull final String accountId,
                              @Nonnull final String cacheName) {
        super(priority);
        mAccountId = Preconditions.checkNotNull(accountId, "accountId");
        mCacheName = Preconditions.checkNotNull(cacheName, "cacheName");
    }

    /**
     * Equality and hashCode look only at the cache name: two requests with different account ids
     * or priorities but the same cache name are equal and hash alike.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof GetProfilesRequest)) {
            return false;
        }
        GetProfilesRequest other = (GetProfilesRequest) obj;
        return Objects.equal(mCacheName, other.mCacheName);
    }

    @Nonnull
    public String getAccountId() {
        return mAccountId;
    }

    @Override
    public String getCacheName() {
        return mCacheName;
    }

    @Override
    public String getMetricPrefix() {
        return mCacheName;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mCacheName);
    }

    @Nonnull
    @Override
    public GetProfilesRequest recreateWithPriority(@Nonnull final RequestPriority priority) {
        // Copies the account id and cache name unchanged, so the recreated request stays equal to
        // this one.
        return new GetProfilesRequest(priority, mAccountId, mCacheName);
    }
}
