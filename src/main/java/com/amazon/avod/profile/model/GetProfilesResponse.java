/*
 * Immutable result of a profile listing: the set of profiles, a hint on whether another profile
 * may be created, and the cache TTL expiry and refresh events that travel with the data. Jackson
 * builds it through the public constructor from the canCreateProfileHint, profiles, ttl and
 * refreshEvents properties. Every reference field must be non-null, and the Guava immutable
 * collections cannot be changed through the getters.
 */
package com.amazon.avod.profile.model;

import com.amazon.avod.cache.CacheRefreshEvent;
import com.amazon.avod.cache.TTLExpiryEvent;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Model object representing a response object for GetProfiles.
 */
 @Immutable
public class GetProfilesResponse implements Serializable {
    private final boolean mCanCreateProfileHint;
    private final ImmutableSet<ProfileModel> mProfiles;
    private final TTLExpiryEvent mTTLExpiryEvent;
    private final ImmutableList<CacheRefreshEvent> mCacheRefreshEvents;

    /**
     * Only the boolean hint escapes the null checks; profiles, ttl and refreshEvents must all be
     * non-null or construction throws NullPointerException.
     */
    @JsonCreator
    public GetProfilesResponse(@JsonProperty("canCreateProfileHint") boolean canCreateProfileHint,
                               @JsonProperty("profiles") @Nonnull ImmutableSet<ProfileModel> profiles,
                               @JsonProperty("ttl") @Nonnull TTLExpiryEvent ttlExpiryEvent,
                               @JsonProperty("refreshEvents") @Nonnull ImmutableList<CacheRefreshEvent> cacheRefreshEvents) {
        mCanCreateProfileHint = canCreateProfileHint;
        mProfiles = Preconditions.checkNotNull(profiles, "profiles");
        mTTLExpiryEvent = Preconditions.checkNotNull(ttlExpiryEvent, "ttlExpiryEvent");
        // The exception message uses the JSON name refreshEvents, not the parameter name.
        mCacheRefreshEvents = Preconditions.checkNotNull(cacheRefreshEvents, "refreshEvents");
    }

    @Nonnull
    public ImmutableList<CacheRefreshEvent> getCacheRefreshEvents() {
        return mCacheRefreshEvents;
    }

    public boolean getCanCreateProfileHint() {
        return mCanCreateProfileHint;
    }

    @Nonnull
    public ImmutableSet<ProfileModel> getProfiles() {
        return mProfiles;
    }

    @Nonnull
    public TTLExpiryEvent getTTLExpiryEvent() {
        return mTTLExpiryEvent;
    }
}
