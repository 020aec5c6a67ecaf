/*
 * Checks when a cache staleness tracker reports itself stale, using a real persistence store that
 * is wiped before each test. A tracker whose TTL has run out is stale, and registering a fresh
 * child under it makes the child stale too. The child's policy and reason are then written to its
 * persisted manifest. A triggered expiry event makes a tracker stale with that event's policy, and
 * a more lenient policy from a later event replaces it.
 */
package com.amazon.avod.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;

import android.content.Context;

import com.google.common.base.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

/**
 * When a cache turns stale: once its time to live has passed or one of its expiry events is
 * triggered; staleness spreads to its child caches and is persisted, the most lenient update
 * policy winning.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CacheStalenessTrackerTest {
    /**
     * Shared by every tracker in a test, so what a tracker persists can be read back here with
     * getManifest.
     */
    private CachePersistence mPersistence;

    @Before
    public void setUp() {
        final Context context = RuntimeEnvironment.getApplication();
        // The config registry is initialized before the persistence store and any tracker are
        // created.
        ConfigRegistry.getInstance().initialize(context);
        mPersistence = new CachePersistence();
        mPersistence.initialize(context);
        // Clearing removes manifests written by earlier tests, so each assertion on a manifest
        // sees only what this test wrote.
        mPersistence.clear();
    }

    /**
     * Every tracker gets the test's persistence store, so its staleness updates land where the
     * assertions look.
     */
    private CacheStalenessTracker newTracker(final CacheStalenessTracker.Builder builder) {
        return new CacheStalenessTracker(builder, mPersistence);
    }

    @Test
    public void expiredTtlMakesTheCacheAndItsChildrenStale() {
        // Created 60 s ago with a 30 s TTL, the parent has been expired for about 30 s.
        final long oneMinuteAgo = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1);
        final CacheStalenessTracker parent = newTracker(CacheStalenessTracker.builder("parent", "parent cache", oneMinuteAgo)
                .withTTL(TimeUnit.SECONDS.toMillis(30), CacheUpdatePolicy.StaleIfError));
        final CacheStalenessTracker child = newTracker(CacheStalenessTracker.builder("child", "child cache",
                System.currentTimeMillis()).withTTL(TimeUnit.HOURS.toMillis(1), CacheUpdatePolicy.StaleWhileRefresh));
        // The child is fresh with its own one-hour TTL, so any later staleness can only come from
        // the parent.
        assertTrue(child.isFresh());

        // Only registration happens between the child being fresh and being stale, so registering
        // under an expired parent is enough to spread staleness.
        parent.registerChildCacheStalenessTracker(child);

        assertFalse(parent.isFresh());
        assertEquals(CacheUpdatePolicy.StaleIfError, parent.getStalenessUpdatePolicy());
        // Expected is about 60 000 − 30 000 = 30 000 ms; the bound of 29 000 ms leaves one second
        // of slack for clock timing.
        assertTrue(parent.getTimeSinceTTLExpiryMillis().get() >= TimeUnit.SECONDS.toMillis(30) - 1000);
        assertFalse(child.isFresh());
        // The child takes the parent's StaleIfError policy, not its own StaleWhileRefresh.
        assertEquals(CacheUpdatePolicy.StaleIfError, child.getStalenessUpdatePolicy());
        final CacheManifest childManifest = mPersistence.getManifest("child");
        assertEquals(Optional.of(CacheUpdatePolicy.StaleIfError), childManifest.getStalenessUpdatePolicy());
        // The reason stored on the child names the parent's TTL expiry as the cause.
        assertEquals(Optional.of("ParentIsStaleDueToTTLExpired"), childManifest.getStalenessReason());
    }

    @Test
    public void triggeredEventsMakeTheCacheStaleWithTheMostLenientPolicy() {
        final CacheStalenessTracker tracker = newTracker(CacheStalenessTracker.builder("home", "home page",
                System.currentTimeMillis())
                .withTTL(TimeUnit.HOURS.toMillis(1), CacheUpdatePolicy.StaleWhileRefresh)
                .withTrigger(TriggerableExpiryEvent.WATCHLIST_UPDATE, CacheUpdatePolicy.StaleWhileRefresh));
        assertTrue(tracker.isFresh());

        // Its own TTL is an hour, so only this registered trigger can make the tracker stale.
        tracker.triggerRefreshEvent(TriggerableExpiryEvent.WATCHLIST_UPDATE);
        assertFalse(tracker.isFresh());
        assertEquals(CacheUpdatePolicy.StaleWhileRefresh, tracker.getStalenessUpdatePolicy());

        // Every tracker answers a forced sync with NeverStale, which is more lenient and wins.
        tracker.triggerRefreshEvent(TriggerableExpiryEvent.FORCE_SYNC);
        assertEquals(CacheUpdatePolicy.NeverStale, tracker.getStalenessUpdatePolicy());
        // The winning policy is also written to the tracker's persisted manifest.
        assertEquals(Optional.of(CacheUpdatePolicy.NeverStale),
                mPersistence.getManifest("home").getStalenessUpdatePolicy());
    }
}
