/*
 * Checks that a service response cache fetches once, serves its stored response while the TTL
 * holds, and fetches again after expiry. Setup builds the cache from a disk cache, a counting
 * network retriever, and a staleness tracker factory with a 300 ms TTL. It passes a direct
 * executor so cache work runs on the test thread. Each fetch returns a numbered string, so which
 * fetch produced a value can be read straight from the response.
 */
package com.amazon.avod.cache;

import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigRegistry;

import android.content.Context;

import com.amazon.avod.ServiceClientSharedComponents;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.util.CallbackParser;
import com.amazon.avod.util.InitializationLatch;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A service response cache serves its cached response while its TTL holds and fetches it again
 * once the response has gone stale.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ServiceResponseCacheTest {
    /**
     * Short enough that the test's sleep of TTL + 200 = 500 ms is sure to pass it.
     */
    private static final long TTL_MILLIS = 300L;

    /** A request for the one page this cache holds. */
    private static final class PageRequest extends PrioritizedRequest<PageRequest> {
        /**
         * equals accepts any PageRequest and hashCode is fixed at 1, so every instance is the same
         * cache key whatever its priority.
         */
        PageRequest(final RequestPriority priority) {
            super(priority);
        }

        @Override public String getCacheName() { return "page"; }
        @Override public String getMetricPrefix() { return "Page"; }
        @Nonnull
        @Override public PrioritizedRequest recreateWithPriority(@Nonnull final RequestPriority priority) {
            return new PageRequest(priority);
        }
        @Override public boolean equals(final Object other) { return other instanceof PageRequest; }
        @Override public int hashCode() { return 1; }
    }

    /**
     * Counts network fetches and numbers the responses; the n-th fetch returns "response-n".
     */
    private final AtomicInteger mFetches = new AtomicInteger();
    private ServiceResponseCache<PageRequest, String> mCache;

    @Before
    public void setUp() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        ConfigRegistry.getInstance().initialize(context);
        final CachePersistence persistence = new CachePersistence();
        persistence.initialize(context);
        persistence.clear();
        // The network manager is a process-wide singleton, and a second initialize throws
        // IllegalStateException, which is ignored.
        try {
            NetworkConnectionManager.getInstance().initialize(context);
        } catch (final IllegalStateException alreadyInitialized) {
            // initialized earlier in this process
        }
        // Fetches wait until application start-up has initialized the service client components.
        final Field latchField = ServiceClientSharedComponents.class.getDeclaredField("mInitializationLatch");
        // The latch field is private, so reflection is needed to reach it.
        latchField.setAccessible(true);
        final InitializationLatch latch = (InitializationLatch) latchField.get(ServiceClientSharedComponents.getInstance());
        // The latch is started and completed at once only if nothing completed it before, so
        // fetches don't block waiting for start-up.
        if (!latch.isInitialized()) {
            latch.start(1, TimeUnit.SECONDS);
            latch.complete();
        }

        // The retriever ignores the request and parse callback and only counts calls.
        final NetworkRetriever<PageRequest, String> network = new NetworkRetriever<PageRequest, String>() {
            @Override
            public String get(@Nonnull final PageRequest request,
                    @Nonnull final Optional<CallbackParser.Callback<String>> parseCallback) {
                return "response-" + mFetches.incrementAndGet();
            }
        };
        // The factory gives every tracker the 300 ms TTL with NeverStale and shares the cleared
        // persistence store.
        mCache = new ServiceResponseCache<>(new CacheExpiryTriggerer(),
                new DiskCache(new File(context.getCacheDir(), "service-cache-test")),
                "page", new PageRequest(RequestPriority.CRITICAL), network,
                (builder, request, response) -> new CacheStalenessTracker(
                        builder.withTTL(TTL_MILLIS, CacheUpdatePolicy.NeverStale), persistence),
                "Page - Cache", Optional.absent(), Optional.absent(),
                MoreExecutors.newDirectExecutorService(), "page-file",
                NetworkConnectionManager.getInstance(), persistence);
    }

    @Test
    public void aCachedResponseIsServedUntilItsTtlExpiresThenFetchedAgain() throws Exception {
        // The first get fetches and the second is served from the cache, leaving the count at 1.
        assertEquals("response-1", mCache.get());
        assertEquals("response-1", mCache.get());
        assertEquals(1, mFetches.get());

        Thread.sleep(TTL_MILLIS + 200L);

        // Past the TTL, the next get fetches again and returns the second response, which later
        // gets keep serving.
        assertEquals("response-2", mCache.get());
        assertEquals("response-2", mCache.get());
        assertEquals(2, mFetches.get());
    }
}
