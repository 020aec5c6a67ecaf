package com.amazon.avod.cache;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Used to parse and contain the expiry policy associated with a service API.
 */
@JsonDeserialize(builder = CacheControlPolicy.Builder.class)
public class CacheControlPolicy {
    // Semantic version of this CacheControlPolicy
    private final int mVersion;

    private final String mType;
    private final ImmutableList<CacheRefreshEvent> mRefreshEvents;
    private final TTLExpiryEvent mTtl;

    /**
     * Initializes the CacheControlPolicy based on the base CacheControlPolicy from discovery.
     * @param discoveryCacheControlPolicy native CacheControlPolicy from discovery.
     */
    public CacheControlPolicy(final @Nonnull com.amazon.atv.discovery.CacheControlPolicy discoveryCacheControlPolicy) {
        Preconditions.checkNotNull(discoveryCacheControlPolicy, "discoveryCacheControlPolicy");

        mType = discoveryCacheControlPolicy.type;

        // An absent refreshEvents becomes an empty list, never null.
        if (discoveryCacheControlPolicy.refreshEvents.isPresent()) {
            final ImmutableList.Builder<CacheRefreshEvent> builder = new ImmutableList.Builder<>();
            for (final com.amazon.atv.discovery.CacheRefreshEvent refreshEvent : discoveryCacheControlPolicy.refreshEvents.get()) {
                builder.add(new CacheRefreshEvent(refreshEvent));
            }
            mRefreshEvents = builder.build();
        } else {
            mRefreshEvents = ImmutableList.of();
        }

        mTtl = new TTLExpiryEvent(discoveryCacheControlPolicy.ttl);
        mVersion = discoveryCacheControlPolicy.version;
    }

    /**
     * Used by Jackson through Builder.build(); takes the builder's fields without further checks.
     */
    private CacheControlPolicy(final @Nonnull Builder builder) {
        mType = builder.mType;
        mTtl = builder.mTtl;
        mVersion = builder.mVersion;

        mRefreshEvents = builder.mRefreshEvents;
    }

    @Nonnull
    public ImmutableList<CacheRefreshEvent> getRefreshEvents() {
        return mRefreshEvents;
    }

    @Nonnull
    public TTLExpiryEvent getTtl() {
        return mTtl;
    }

    @Nonnull
    public String getType() {
        return mType;
    }

    public int getVersion() {
        return mVersion;
    }

    /**
     * Builder to create CacheControlPolicy objects.
     */
    @JsonPOJOBuilder
    public static class Builder {

        private final String mType;
        /**
         * Not final and not set by the constructor, so it stays 0 when the JSON has no version
         * field.
         */
        private int mVersion;

        private final ImmutableList<CacheRefreshEvent> mRefreshEvents;
        private final TTLExpiryEvent mTtl;

        /**
         * Required Parameter Constructor.
         * @param type A String, it cannot be null.
         * @param refreshEvents A list of refresh events, this serves Json Serialization purposes and may be null or empty.
         * @param ttl of type TTLExpiryEvent, cannot be null.
         */
        @JsonCreator
        public Builder(final @JsonProperty("type") @Nonnull String type,
                       final @JsonProperty("refreshEvents") ImmutableList<CacheRefreshEvent> refreshEvents,
                       final @JsonProperty("ttl") @Nonnull TTLExpiryEvent ttl) {
            // type and ttl are required; a null for either throws NullPointerException during
            // deserialization.
            mType = Preconditions.checkNotNull(type, "type");
            // refreshEvents may be missing or null in the JSON; either way the policy gets an
            // empty list, matching the discovery constructor.
            mRefreshEvents = (refreshEvents == null) ? ImmutableList.of() : refreshEvents;
            mTtl = Preconditions.checkNotNull(ttl, "ttl");
        }

        public CacheControlPolicy build() {
            return new CacheControlPolicy(this);
        }

        /**
         * Setter for version.
         * @param version new version
         * @return the builder, to chain calls
         */
        @JsonProperty("version")
        public Builder withVersion(final int version) {
            // Called by Jackson for the "version" property; returns this so calls can be chained.
            mVersion = version;
            return this;
        }
    }
}
