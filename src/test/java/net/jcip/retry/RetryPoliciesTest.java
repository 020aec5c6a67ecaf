/*
 * Exercises the Callable and Runnable wrappers of RetryPolicies under fixed-delay and
 * exponential-backoff policies. Failures of a listed recoverable type are retried until the call
 * succeeds, the timeout passes or the thread is interrupted. Any other failure surfaces at once.
 * Each test counts the calls made with an AtomicInteger.
 */
package net.jcip.retry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RetryPoliciesTest {

    @Test
    public void recoverableFailuresAreRetriedUntilTheCallSucceeds() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        Callable<String> flaky = new Callable<String>() {
            public String call() throws Exception {
                // Calls 1 and 2 throw and call 3 returns, so success takes two retries.
                if (calls.incrementAndGet() < 3) {
                    throw new IOException("not yet");
                }
                return "done";
            }
        };
        // Waits 1 ms between tries with a 10 s timeout, far more than the two short waits need.
        // Only IOException counts as recoverable.
        RetryPolicy policy = RetryPolicies.fixedDelay(1, TimeUnit.MILLISECONDS, 10, TimeUnit.SECONDS, IOException.class);

        assertEquals("done", RetryPolicies.retryingCallable(flaky, policy).call());
        assertEquals(3, calls.get());
    }

    @Test
    public void failuresNotListedAsRecoverableAreRethrownAtOnce() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        final IllegalStateException failure = new IllegalStateException("broken");
        Callable<String> broken = new Callable<String>() {
            public String call() {
                calls.incrementAndGet();
                throw failure;
            }
        };
        // IllegalStateException is not an IOException, so this policy does not treat it as
        // recoverable.
        RetryPolicy policy = RetryPolicies.exponentialBackoff(1, TimeUnit.MILLISECONDS, 10, TimeUnit.SECONDS, IOException.class);

        try {
            RetryPolicies.retryingCallable(broken, policy).call();
            fail("expected the failure to surface");
        } catch (IllegalStateException e) {
            // The very exception thrown by the callable comes back, not wrapped in another.
            assertSame(failure, e);
        }
        assertEquals(1, calls.get());
    }

    @Test
    public void retryingStopsOnceTheTimeoutHasPassed() {
        final AtomicInteger calls = new AtomicInteger();
        Runnable alwaysFails = new Runnable() {
            public void run() {
                calls.incrementAndGet();
                throw new IllegalArgumentException("always");
            }
        };
        // Waits 20 ms between tries within a 50 ms timeout. IllegalArgumentException is a
        // RuntimeException, so every failure here is retried.
        RetryPolicy policy = RetryPolicies.fixedDelay(20, TimeUnit.MILLISECONDS, 50, TimeUnit.MILLISECONDS, RuntimeException.class);

        long start = System.nanoTime();
        try {
            RetryPolicies.retryingRunnable(alwaysFails, policy).run();
            fail("expected the last failure after the timeout");
        } catch (IllegalArgumentException expected) {
            // the last failure surfaces
        }
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // Retrying goes on until the 50 ms timeout has passed before the last failure is rethrown.
        assertEquals(true, elapsedMillis >= 50);
        // With tries about 20 ms apart, a 50 ms window fits roughly three calls, at 0, 20 and 40
        // ms. The range of 2 to 5 leaves slack for scheduling delays.
        assertEquals(true, calls.get() >= 2 && calls.get() <= 5);
    }

    @Test
    public void anInterruptedThreadStopsRetryingAfterTheFailure() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        Callable<String> failing = new Callable<String>() {
            public String call() throws Exception {
                calls.incrementAndGet();
                throw new IOException("down");
            }
        };
        RetryPolicy policy = RetryPolicies.fixedDelay(10, TimeUnit.MILLISECONDS, 1, TimeUnit.SECONDS, IOException.class);

        // The interrupt flag is set before the call, so the first failure meets an interrupted
        // thread.
        Thread.currentThread().interrupt();
        try {
            RetryPolicies.retryingCallable(failing, policy).call();
            fail("expected the failure to surface");
        } catch (IOException expected) {
            // the failure surfaces once the thread is interrupted
        } finally {
            // Clears the interrupt flag so it does not carry over into later tests run on the same
            // thread.
            Thread.interrupted();
        }
        // Only one call was made: once the thread is interrupted, the failure is rethrown instead
        // of retried.
        assertEquals(1, calls.get());
    }
}
