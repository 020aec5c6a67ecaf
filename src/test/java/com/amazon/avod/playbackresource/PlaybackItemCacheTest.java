/*
 * Exercises PlaybackItemCache, which stores PlaybackResourcesWrapper values keyed by
 * PlaybackCacheRequest. Entries are added with put, read with getResources as a Guava Optional,
 * and removed with invalidate, which takes the key's fields one by one. A fresh request with equal
 * fields finds the same stored object, while changing only the X-Ray mode misses. A put whose
 * resources are not entitled must throw IllegalArgumentException and leave the earlier entry in
 * place.
 */
package com.amazon.avod.playbackresource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.amazon.atvplaybackdevice.types.ConsumptionType;
import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.identity.User;
import com.amazon.avod.xray.XRayPlaybackMode;
import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The playback resources cache keeps only resources the customer is entitled to, per title, user,
 * consumption type and X-Ray mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackItemCacheTest {

    private final User mUser = new User(User.Role.ADULT, "account", 7);
    /**
     * Shared request for both tests; JUnit builds a new test instance per method, so each test
     * also gets an empty cache.
     */
    private final PlaybackCacheRequest mRequest = new PlaybackCacheRequest(
            "title", VideoMaterialType.External, mUser, ConsumptionType.Streaming, XRayPlaybackMode.PLAYBACK);
    // External titles have no resources to load, as in the cache the app builds.
    private final PlaybackItemCache mCache = new PlaybackItemCache(CacheBuilder.newBuilder()
            .build(CacheLoader.from(new PlaybackItemCache.NoopLocalPlaybackResources())));

    /**
     * Builds resources for the same title with every optional part absent, empty collections and
     * fixed values, letting only the entitlement flag vary, so the cache's entitlement check is
     * the one thing that differs between calls.
     */
    private static PlaybackResources resources(final boolean isEntitled) {
        return new PlaybackResources("title", Optional.absent(), Optional.absent(), Optional.absent(),
                Optional.absent(), Optional.absent(), ImmutableList.of(), ImmutableList.of(), ImmutableList.of(),
                ImmutableMultimap.of(), Optional.absent(), Optional.absent(), Optional.absent(), Optional.absent(),
                Optional.absent(), 60000, false, isEntitled, Optional.absent(), Optional.absent(), Optional.absent(),
                Optional.absent(), Optional.absent(), Optional.absent(), Optional.absent(), Optional.absent(),
                Optional.absent(), Optional.absent(), ImmutableMap.of());
    }

    @Test
    public void entitledResourcesAreServedUntilTheTitleIsInvalidated() {
        // Nothing has been put yet, so an empty cache must answer absent rather than null or an
        // exception.
        assertFalse(mCache.getResources(mRequest).isPresent());

        final PlaybackResources entitled = resources(true);
        mCache.put(mRequest, new PlaybackResourcesWrapper(entitled));
        // A new but equal request finds the entry, so lookups go by request value, not identity;
        // assertSame shows the stored object itself comes back.
        assertSame(entitled, mCache.getResources(new PlaybackCacheRequest(
                "title", VideoMaterialType.External, mUser, ConsumptionType.Streaming, XRayPlaybackMode.PLAYBACK)).get());
        // Another X-Ray mode is another entry.
        assertFalse(mCache.getResources(new PlaybackCacheRequest(
                "title", VideoMaterialType.External, mUser, ConsumptionType.Streaming, XRayPlaybackMode.COMPANION))
                .isPresent());

        // Invalidation removes only the PLAYBACK entry for these fields, after which the first
        // request misses again.
        mCache.invalidate("title", VideoMaterialType.External, mUser, ConsumptionType.Streaming, XRayPlaybackMode.PLAYBACK);
        assertFalse(mCache.getResources(mRequest).isPresent());
    }

    @Test
    public void resourcesWithoutEntitlementAreRefused() {
        final PlaybackResources entitled = resources(true);
        mCache.put(mRequest, new PlaybackResourcesWrapper(entitled));
        try {
            // Same key as the entitled entry above; the unentitled put must throw instead of
            // overwriting it.
            mCache.put(mRequest, new PlaybackResourcesWrapper(resources(false)));
            fail("unentitled resources must not be cached");
        } catch (final IllegalArgumentException expected) {
            // expected
        }
        // The refused put left the entitled entry untouched.
        assertSame(entitled, mCache.getResources(mRequest).get());
    }
}
