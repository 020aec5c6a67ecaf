package com.amazon.avod.playback.session.workflow.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.workflow.tasks.ExceptionCallback;
import com.amazon.avod.playback.session.workflow.tasks.SimpleTask;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The playback session workflow: the tasks of a plan run in the order of their dependencies, and a
 * failing task reports its error and stops the plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DAGTaskSchedulerTest {

    private final EventBus mEventBus = new EventBus();
    private final List<String> mRun = Collections.synchronizedList(Lists.<String>newArrayList());
    private final List<MediaException> mErrors = Collections.synchronizedList(Lists.<MediaException>newArrayList());
    private final ExceptionCallback mCallback = new ExceptionCallback() {
        @Override
        public void call(@Nonnull final MediaException mediaException) {
            mErrors.add(mediaException);
        }
    };
    // One worker thread, as the workflow's own fixed pool has when one task may run at a time.
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final DAGTaskScheduler mScheduler = new DAGTaskScheduler(mEventBus, 1, mExecutor);

    @After
    public void tearDown() {
        mExecutor.shutdownNow();
    }

    /**
     * Each round lets the worker finish what is queued, including a next task submitted by the one
     * that just ended, so the plan has run as far as it can afterwards.
     */
    private void settle() throws Exception {
        for (int round = 0; round < 10; round++) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        }
    }

    private SimpleTask task(final String name, @Nullable final MediaException failure) {
        return new SimpleTask(mEventBus, mCallback) {
            @Override
            protected void execute() throws MediaException {
                mRun.add(name);
                if (failure != null) {
                    throw failure;
                }
            }
        };
    }

    @Test
    public void planRunsEachTaskAfterTheTasksItDependsOn() throws Exception {
        // Two tasks may run at once, on a pool of two threads, as the workflow sizes its own.
        final ExecutorService pool = Executors.newFixedThreadPool(2);
        final DAGTaskScheduler scheduler = new DAGTaskScheduler(mEventBus, 2, pool);
        try {
            final SimpleTask prepareContent = new SimpleTask(mEventBus, mCallback) {
                @Override
                protected void execute() {
                    mRun.add("content");
                    // Gives a dependant released too early the time to start while this still runs.
                    Uninterruptibles.sleepUninterruptibly(200, TimeUnit.MILLISECONDS);
                    mRun.add("content done");
                }
            };
            final SimpleTask prepareLicense = task("license", null);
            final SimpleTask prepareEngine = task("engine", null);
            final SimpleTask startPlayback = task("start", null);
            // Added last-first, so only the dependencies give the order.
            assertTrue(scheduler.addTask(startPlayback, prepareEngine, prepareLicense));
            assertTrue(scheduler.addTask(prepareEngine, prepareContent));
            assertTrue(scheduler.addTask(prepareLicense, prepareContent));
            assertTrue(scheduler.addTask(prepareContent));

            scheduler.startProcessing();
            for (int waited = 0; !mRun.contains("start") && waited < 5000; waited += 10) {
                Uninterruptibles.sleepUninterruptibly(10, TimeUnit.MILLISECONDS);
            }

            assertEquals(5, mRun.size());
            assertEquals(Lists.newArrayList("content", "content done"), mRun.subList(0, 2));
            assertEquals("start", mRun.get(4));
            assertTrue(mErrors.isEmpty());
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void failingTaskReportsItsErrorAndItsDependantsNeverRun() throws Exception {
        final MediaException licenseDenied =
                new GenericMediaException(new IOException("denied"), StandardErrorCode.PLAYBACK_RENDERER_ERROR);
        final SimpleTask prepareLicense = task("license", licenseDenied);
        mScheduler.addTask(prepareLicense);
        mScheduler.addTask(task("start", null), prepareLicense);

        mScheduler.startProcessing();
        settle();

        assertEquals(Lists.newArrayList("license"), mRun);
        assertEquals(1, mErrors.size());
        assertSame(licenseDenied, mErrors.get(0));
        // The plan is in error: it can't be started again until it is stopped.
        try {
            mScheduler.startProcessing();
            fail("a failed plan must not start again");
        } catch (final IllegalStateException expected) {
            // expected
        }
    }

    @Test
    public void stoppingAFailedPlanRunsTheTeardownAndThenAcceptsANewPlan() throws Exception {
        mScheduler.addTask(task("license", new GenericMediaException(new IOException("denied"),
                StandardErrorCode.PLAYBACK_RENDERER_ERROR)));
        mScheduler.startProcessing();
        settle();

        mScheduler.stopProcessingAndExecuteTask(task("teardown", null));
        settle();
        assertEquals(Lists.newArrayList("license", "teardown"), mRun);

        // Back to waiting: a new plan is accepted and runs when started.
        assertTrue(mScheduler.addTask(task("prepare again", null)));
        mScheduler.startProcessing();
        settle();
        assertEquals(Lists.newArrayList("license", "teardown", "prepare again"), mRun);
    }
}
