/*
 * Drives OriginFailoverTestingManager against sessions built with java.lang.reflect.Proxy, where
 * only the URL selector's manuallyTriggerFailover does anything: it appends "TYPE@position" to
 * mFailovers. A manual failover reaches the selector through getContentSession and then
 * getContentUrlSelector. The zig-zag test starts a repeating failover and waits for real time to
 * pass, then calls terminate and checks that nothing more arrives. mFailovers is a synchronized
 * list because zig-zag failovers are appended while the test thread sleeps.
 */
package com.amazon.avod.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.playback.session.PlaybackSession;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Failover between origins on demand: once by hand, or again and again ("zig-zag") until stopped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OriginFailoverTestingManagerTest {

    /** Failovers the content session's URL selector was asked for, as "TYPE@positionMs". */
    private final List<String> mFailovers = Collections.synchronizedList(Lists.<String>newArrayList());

    /** A session whose content session answers only getContentUrlSelector; no engine is running yet. */
    private PlaybackSession session(final boolean hasContentSession) {
        // Records each failover as the type's name plus the position argument; every other method
        // answers null.
        final ContentUrlSelector selector = proxy(ContentUrlSelector.class, new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                if (method.getName().equals("manuallyTriggerFailover")) {
                    mFailovers.add(((FailoverType) args[0]).name() + "@" + args[1]);
                }
                return null;
            }
        });
        final ContentSession contentSession = proxy(ContentSession.class, new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                return method.getName().equals("getContentUrlSelector") ? selector : null;
            }
        });
        return proxy(PlaybackSession.class, new InvocationHandler() {
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) {
                // With hasContentSession false the session has no content session, which lets the
                // manual test check that nothing is asked of the selector.
                return method.getName().equals("getContentSession") && hasContentSession ? contentSession : null;
            }
        });
    }

    private static <T> T proxy(final Class<T> type, final InvocationHandler handler) {
        // Each proxy answers null to the methods it doesn't handle. A primitive-returning method
        // answered with null would throw NullPointerException, so only object and void methods may
        // be called on these.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    public void manualFailoverAsksTheContentSessionsUrlSelector() {
        final OriginFailoverTestingManager manager = new OriginFailoverTestingManager();

        // With no content session, the call records nothing and raises nothing.
        manager.manuallyTriggerFailover(FailoverType.CDN, session(false));
        assertTrue(mFailovers.isEmpty());

        manager.manuallyTriggerFailover(FailoverType.CDN, session(true));
        // The position is 0 because no playback engine is running to report a later one.
        assertEquals(Lists.newArrayList("CDN@0"), mFailovers);
    }

    @Test
    public void zigZagFailsOverToAnotherOriginEverySecondUntilTerminated() {
        final OriginFailoverTestingManager manager = new OriginFailoverTestingManager();
        // Taken before the zig-zag starts, so the elapsed time covers the whole wait.
        final long start = System.nanoTime();
        manager.setFailoverZigZagSpeed(1, session(true));

        // Waits, at most 30 s on a loaded machine, for the second failover: one second apart, it comes no sooner
        // than two seconds on.
        for (int i = 0; i < 600 && mFailovers.size() < 2; i++) {
            Uninterruptibles.sleepUninterruptibly(50, TimeUnit.MILLISECONDS);
        }
        final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // A snapshot, since the zig-zag may keep appending while the assertions run.
        final List<String> zigZag = Lists.newArrayList(mFailovers);
        assertTrue(zigZag.toString(), zigZag.size() >= 2);
        assertTrue("two failovers after " + elapsedMillis + " ms", elapsedMillis >= 2000);
        // Every zig-zag failover is an ORIGIN failover at position 0.
        assertEquals(Collections.nCopies(zigZag.size(), "ORIGIN@0"), zigZag);

        manager.terminate();
        // Once terminated, a new zig-zag is refused and nothing more fails over.
        manager.setFailoverZigZagSpeed(1, session(true));
        // Counted after the refused restart, so a failover from either zig-zag during the wait
        // would change the count.
        final int failoversAtTermination = mFailovers.size();
        // 1500 ms is longer than the one-second period, so a zig-zag still running would add at
        // least one entry.
        Uninterruptibles.sleepUninterruptibly(1500, TimeUnit.MILLISECONDS);
        assertEquals(failoversAtTermination, mFailovers.size());
    }
}
