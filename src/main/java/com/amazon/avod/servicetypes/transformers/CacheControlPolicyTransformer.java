package com.amazon.avod.servicetypes.transformers;

import com.amazon.atv.discovery.CacheRefreshEvent;
import com.amazon.atv.discovery.EventType;
import com.amazon.atv.discovery.UpdatePolicyType;
import com.amazon.avod.cache.CacheControlPolicy;
import com.amazon.avod.cache.CacheStalenessTracker;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.cache.TTLExpiryEvent;
import com.amazon.avod.cache.TriggerableExpiryEvent;
import com.amazon.avod.util.DLog;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Converts {@link com.amazon.atv.discovery.CacheControlPolicy} from Discovery or a failure scenario into
 * {@link com.amazon.avod.cache.CacheControlPolicy} to be used for cache staleness tracking logic.
 */
public class CacheControlPolicyTransformer {

    /**
     * These are the fallbacks used when a Discovery value has no mapping below.
     */
    private static final CacheUpdatePolicy DEFAULT_UPDATE_POLICY = CacheUpdatePolicy.NeverStale;
    private static final TriggerableExpiryEvent DEFAULT_TRIGGERABLE_EXPIRY_EVENT = TriggerableExpiryEvent.CLEAR_CACHED_DATA;

    /**
     * An UpdatePolicyType missing from this map resolves to DEFAULT_UPDATE_POLICY.
     */
    private static final ImmutableMap<UpdatePolicyType, CacheUpdatePolicy> UPDATE_POLICY_MAP =
            ImmutableMap.<UpdatePolicyType, CacheUpdatePolicy>builder()
                    .put(UpdatePolicyType.STALE_WHILE_REFRESH, CacheUpdatePolicy.StaleWhileRefresh)
                    .put(UpdatePolicyType.STALE_IF_ERROR, CacheUpdatePolicy.StaleIfError)
                    .put(UpdatePolicyType.NEVER_STALE, CacheUpdatePolicy.NeverStale)
                    .build();
    /**
     * Maps Discovery refresh event types to the expiry events used for cache staleness tracking.
     */
    public static final ImmutableMap<EventType, TriggerableExpiryEvent> REFRESH_EVENT_MAP =
            ImmutableMap.<EventType, TriggerableExpiryEvent>builder()
                    .put(EventType.WATCHLIST, TriggerableExpiryEvent.WATCHLIST_UPDATE)
                    .put(EventType.SUBSCRIPTION, TriggerableExpiryEvent.SIGNUP)
                    .put(EventType.OWNERSHIP, TriggerableExpiryEvent.PURCHASE)
                    .put(EventType.DOWNLOAD, TriggerableExpiryEvent.DOWNLOAD)
                    .put(EventType.PLAYBACK, TriggerableExpiryEvent.PLAYBACK)
                    .put(EventType.LISTREMOVE, TriggerableExpiryEvent.LIST_REMOVE)
                    .put(EventType.PREFERREDLANGUAGECHANGE, TriggerableExpiryEvent.LANGUAGE_CHANGE)
                    .put(EventType.MARKETPLACE, TriggerableExpiryEvent.AV_MARKETPLACE_CHANGED)
                    .put(EventType.RECORDTERRITORY, TriggerableExpiryEvent.VIDEO_COUNTRY_OF_RECORD_CHANGED)
                    .put(EventType.CURRENTTERRITORY, TriggerableExpiryEvent.CURRENT_COUNTRY_CHANGED)
                    .put(EventType.PARENTALCONTROL, TriggerableExpiryEvent.PARENTAL_CONTROLS_CHANGE)
                    .build();

    /**
     * Maps a cached data refresh event from discovery to a {@link TriggerableExpiryEvent}. See
     * {@link com.amazon.atv.discovery.CacheRefreshEvent} for usage.
     *
     * @param eventType the cached data refresh event from cache policy
     * @return TriggerableExpiryEvent of the corresponding event (based on the name) or DEFAULT_TRIGGERABLE_EXPIRY_EVENT
     * if no mapping is defined.
     */
    @Nonnull
    public static TriggerableExpiryEvent getTriggerableExpiryEventFromEvent(@Nonnull final EventType eventType) {
        Preconditions.checkNotNull(eventType, "eventType");
        TriggerableExpiryEvent triggerableExpiryEvent = REFRESH_EVENT_MAP.get(eventType);
        // The fallback below still handles a missing mapping, so a null result from the map never
        // reaches the caller.
        Preconditions2.checkArgumentWeakly(triggerableExpiryEvent != null,
                "CacheControlPolicyTransformer: Unknown or null Discovery cache refresh event was found: %s.",
                eventType.getValue());
        // fall back to default if there's no mapped value.
        return (triggerableExpiryEvent == null) ? DEFAULT_TRIGGERABLE_EXPIRY_EVENT : triggerableExpiryEvent;
    }

    /**
     * @return a cache control policy with a zero TTL, so the staleness tracker and cache item should both be always stale.
     */
    public CacheControlPolicy getAlwaysStalePolicy() {
        // A zero TTL means the data is already expired once it is stored. NeverStale then means
        // the expired data is not served while a refresh runs.
        return new CacheControlPolicy.Builder("cacheControlPolicy", null,
                new TTLExpiryEvent(0L, CacheUpdatePolicy.NeverStale)).withVersion(1).build();
    }

    /**
     * Any type not in UPDATE_POLICY_MAP is logged and mapped to NeverStale. This includes a null
     * type, since ImmutableMap.get returns null for a null key.
     */
    public CacheUpdatePolicy resolveUpdatePolicy(@Nonnull UpdatePolicyType updatePolicyType) {
        CacheUpdatePolicy updatePolicy = UPDATE_POLICY_MAP.get(updatePolicyType);
        if (updatePolicy == null) {
            DLog.warnf("Tried to resolve unrecognized cache update policy %s; defaulting to %s",
                    updatePolicyType, DEFAULT_UPDATE_POLICY);
            updatePolicy = DEFAULT_UPDATE_POLICY;
        }
        return updatePolicy;
    }

    /**
     * Applies the Discovery CacheControlPolicy's TTL and refresh event values to a cache staleness tracker.
     *
     * @param san the Discovery CacheControlPolicy to map
     * @param builder the CacheStalenessTracker.Builder to apply changes to
     */
    public void toStalenessTracker(@Nonnull com.amazon.atv.discovery.CacheControlPolicy san,
            @Nonnull CacheStalenessTracker.Builder builder) {
        // Discovery sends the TTL in seconds and the tracker takes milliseconds, so maxAgeSeconds
        // 300 becomes 300000. The TTL is set before any triggers are added.
        builder.withTTL(TimeUnit.SECONDS.toMillis(san.ttl.maxAgeSeconds), resolveUpdatePolicy(san.ttl.updatePolicy));
        // When refreshEvents is absent the tracker gets only the TTL, with no event triggers.
        if (san.refreshEvents.isPresent()) {
            for (CacheRefreshEvent refreshEvent: san.refreshEvents.get()) {
                // Unlike getTriggerableExpiryEventFromEvent, an unmapped event here does not fall
                // back to CLEAR_CACHED_DATA. It is logged and skipped, so that event never expires
                // the cached data.
                final TriggerableExpiryEvent triggerableExpiryEvent = REFRESH_EVENT_MAP.get(refreshEvent.eventType);
                if (triggerableExpiryEvent == null) {
                    DLog.warnf("Unrecognized refresh event %s; won't include in staleness tracking",
                            refreshEvent.eventType);
                } else {
                    builder.withTrigger(triggerableExpiryEvent, resolveUpdatePolicy(refreshEvent.updatePolicy));
                }
            }
        }
    }

    /**
     * Applies the CacheControlPolicy's TTL and refresh event values to a cache staleness tracker.
     *
     * @param policy the CacheControlPolicy to map
     * @param builder the CacheStalenessTracker.Builder to apply changes to
     */
    public void toStalenessTracker(@Nonnull CacheControlPolicy policy, @Nonnull CacheStalenessTracker.Builder builder) {
        // This policy already holds tracker types, so its TTL and events pass through unchanged
        // without any mapping or defaults.
        builder.withTTL(policy.getTtl().getTTLMillis(), policy.getTtl().getUpdatePolicy());
        for (com.amazon.avod.cache.CacheRefreshEvent refreshEvent: policy.getRefreshEvents()) {
            builder.withTrigger(refreshEvent.getExpiryEvent(), refreshEvent.getUpdatePolicy());
        }
    }

}
