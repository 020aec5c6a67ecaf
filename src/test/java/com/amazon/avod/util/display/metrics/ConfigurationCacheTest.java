/*
 * Starts a thread that waits on a ConfigurationCache before the cache is initialised, then
 * initialises the cache from the test's main thread and checks that the waiter wakes without
 * error.
 */
package com.amazon.avod.util.display.metrics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ConfigurationCacheTest {
    @Test
    public void waitBeforeInitializeBlocksUntilInitialized() throws Exception {
        final ConfigurationCache cache = new ConfigurationCache();
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        final Thread waiter = new Thread(() -> {
            try {
                cache.waitOnInitializationUninterruptibly();
            } catch (final Throwable t) {
                failure.set(t);
            }
        });
        waiter.start();
        final long deadline = System.currentTimeMillis() + 10_000L;
        // Polls until the waiter is parked, so that initialize really releases a blocked thread;
        // the loop also ends if the thread dies or after ten seconds.
        while (waiter.getState() != Thread.State.WAITING && waiter.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        cache.initialize(RuntimeEnvironment.getApplication());
        waiter.join(10_000L);

        assertNull(failure.get());
        assertFalse(waiter.isAlive());
    }
}
