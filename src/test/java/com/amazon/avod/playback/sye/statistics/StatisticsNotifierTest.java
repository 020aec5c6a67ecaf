/*
 * Checks StatisticsNotifier as built by create(): during create it schedules a fixed-rate read of
 * the player's statistics and registers a teardown listener with the player. Each read is passed
 * to every added listener. The proxy player answers getStatistics from mReads in order, throws
 * when the next entry is null, and keeps every ITeardownListener it receives. The executor
 * subclass captures the periodic task and its timing and defers the real run by an hour, so the
 * tests run the task by hand and check delivery, cancellation on teardown, and recovery after a
 * failed read.
 */
package com.amazon.avod.playback.sye.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.avod.util.SyeConfig;
import com.google.common.collect.ImmutableList;
import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatisticsNotifierTest {
    /** What the player answers, one read after another; null makes the read fail. */
    private final List<String> mReads = new ArrayList<>();
    /**
     * Filled by the player proxy's addListener; the first test expects create to have registered
     * exactly one.
     */
    private final List<ITeardownListener> mTeardownListeners = new ArrayList<>();
    private final List<String> mReceived = new ArrayList<>();

    private Runnable mRead;
    private long mInitialDelayMillis;
    private long mPeriodMillis;
    private ScheduledFuture<?> mFuture;
    /** Holds back the periodic read, so the test runs it when it likes. */
    private final ScheduledThreadPoolExecutor mExecutor = new ScheduledThreadPoolExecutor(1) {
        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(final Runnable command, final long initialDelay,
                                                      final long period, final TimeUnit unit) {
            mRead = command;
            mInitialDelayMillis = unit.toMillis(initialDelay);
            mPeriodMillis = unit.toMillis(period);
            // The real future is kept so the test can see teardown cancel it; the one-hour delay
            // stops it from running by itself.
            mFuture = super.scheduleAtFixedRate(command, 1, 1, TimeUnit.HOURS);
            return mFuture;
        }
    };

    private ISyePlayer mPlayer;

    @Before
    public void setUp() {
        mPlayer = (ISyePlayer) Proxy.newProxyInstance(ISyePlayer.class.getClassLoader(),
                new Class<?>[] {ISyePlayer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getStatistics")) {
                        // Each read consumes the next queued answer. An empty queue would throw
                        // IndexOutOfBoundsException, so each test queues one answer per run.
                        final String read = mReads.remove(0);
                        if (read == null) {
                            throw new IllegalStateException("player released");
                        }
                        return read;
                    }
                    // Any other listener type, or any other player method, throws
                    // UnsupportedOperationException.
                    if (method.getName().equals("addListener") && args[0] instanceof ITeardownListener) {
                        mTeardownListeners.add((ITeardownListener) args[0]);
                        return null;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    @After
    public void tearDown() {
        mExecutor.shutdownNow();
    }

    @Test
    public void readsEveryIntervalToEachListenerUntilTeardown() {
        final StatisticsNotifier notifier = StatisticsNotifier.create(mPlayer, mExecutor, SyeConfig.getInstance());
        notifier.addListener(statistics -> mReceived.add("first " + statistics));
        notifier.addListener(statistics -> mReceived.add("second " + statistics));

        final long interval = SyeConfig.getInstance().getStatisticsNotificationIntervalMillis();
        // Initial delay and period both equal the configured interval, so the first read comes one
        // full interval after create.
        assertEquals(interval, mInitialDelayMillis);
        assertEquals(interval, mPeriodMillis);
        mReads.add("{\"totalBitsPerSecond\":1}");
        mRead.run();
        // The listeners receive the same string, in the order they were added.
        assertEquals(ImmutableList.of("first {\"totalBitsPerSecond\":1}", "second {\"totalBitsPerSecond\":1}"),
                mReceived);

        assertFalse(mFuture.isCancelled());
        assertEquals(1, mTeardownListeners.size());
        // The teardown listener that create registered cancels the periodic read.
        mTeardownListeners.get(0).onTeardown();
        assertTrue(mFuture.isCancelled());
    }

    @Test
    public void aFailedReadIsSkippedAndTheNextOneStillDelivered() {
        final StatisticsNotifier notifier = StatisticsNotifier.create(mPlayer, mExecutor, SyeConfig.getInstance());
        notifier.addListener(mReceived::add);

        mReads.add(null);
        mReads.add("{\"totalBitsPerSecond\":2}");
        // The first run's read throws. run still returns normally, since an escaping exception
        // would fail the test here, and the listener gets nothing.
        mRead.run();
        // The next run reads the second queued answer and delivers it, so the failure did not stop
        // later reads.
        mRead.run();

        assertEquals(ImmutableList.of("{\"totalBitsPerSecond\":2}"), mReceived);
    }
}
