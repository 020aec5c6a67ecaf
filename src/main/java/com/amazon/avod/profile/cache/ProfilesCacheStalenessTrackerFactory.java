/*
 * Builds the staleness tracker for a cached profiles response, taking its expiry and refresh
 * triggers from the response itself rather than from fixed settings.
 */
package com.amazon.avod.profile.cache;

import com.amazon.avod.cache.CacheStalenessTracker;
import com.amazon.avod.profile.model.GetProfilesResponse;
import com.amazon.avod.profile.network.GetProfilesRequest;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Creates a tracker decorating it with information from the server response.
 */
class ProfilesCacheStalenessTrackerFactory implements CacheStalenessTracker.Factory<GetProfilesRequest, GetProfilesResponse> {

    @Override
    public CacheStalenessTracker create(@Nonnull final CacheStalenessTracker.Builder trackerBuilder,
                                        @Nonnull final GetProfilesRequest request,
                                        @Nonnull final GetProfilesResponse getProfilesResponse) {
        // The request argument is never checked or read; only the builder and the response must be
        // non-null, otherwise a NullPointerException is thrown.
        Preconditions.checkNotNull(trackerBuilder, "trackerBuilder");
        Preconditions.checkNotNull(getProfilesResponse, "getProfilesResponse");

        // Both the TTL expiry event and the refresh trigger events come from the server response,
        // so each cached copy carries its own staleness rules.
        trackerBuilder.withTTL(getProfilesResponse.getTTLExpiryEvent());
        trackerBuilder.withTriggers(getProfilesResponse.getCacheRefreshEvents());

        return trackerBuilder.build();
    }
}
