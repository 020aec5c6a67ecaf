package com.amazon.avod.cache;

import com.amazon.avod.servicetypes.transformers.CacheControlPolicyTransformer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Represents a cache refresh event, built either from a discovery CacheRefreshEvent or from JSON.
 */
public class CacheRefreshEvent implements Serializable {
    /**
     * Both fields are final, so an instance cannot change after construction.
     */
    private final TriggerableExpiryEvent mExpiryEvent;
    private final CacheUpdatePolicy mUpdatePolicy;

    /**
     * @param discoveryCacheRefreshEvent The cache refresh event from discovery that should be relayed to
     *                                   clients.
     */
    public CacheRefreshEvent(@Nonnull final com.amazon.atv.discovery.CacheRefreshEvent discoveryCacheRefreshEvent) {
        Preconditions.checkNotNull(discoveryCacheRefreshEvent, "discoveryCacheRefreshEvent");
        // Maps the discovery event type to the client-side expiry event.
        mExpiryEvent = CacheControlPolicyTransformer.getTriggerableExpiryEventFromEvent(discoveryCacheRefreshEvent.eventType);
        // When fromString yields absent for the discovery policy string, StaleIfError is used
        // instead.
        mUpdatePolicy = CacheUpdatePolicy.fromString(discoveryCacheRefreshEvent.updatePolicy.getValue())
                .or(CacheUpdatePolicy.StaleIfError);
    }

    /**
     * @param expiryEvent The cache expiry event that should be relayed to clients.
     * @param updatePolicy The cache update policy that should be triggered upon this cache event.
     */
    @JsonCreator
    public CacheRefreshEvent(@JsonProperty("expiryEvent") @Nonnull final TriggerableExpiryEvent expiryEvent,
                             @JsonProperty("updatePolicy") @Nonnull final CacheUpdatePolicy updatePolicy) {
        // Jackson passes null for a missing property, so JSON lacking either field fails here
        // instead of building a partial event.
        mExpiryEvent = Preconditions.checkNotNull(expiryEvent, "expiryEvent");
        mUpdatePolicy = Preconditions.checkNotNull(updatePolicy, "updatePolicy");
    }

    @Nonnull
    public TriggerableExpiryEvent getExpiryEvent() {
        return mExpiryEvent;
    }

    public CacheUpdatePolicy getUpdatePolicy() {
        return mUpdatePolicy;
    } 
}
