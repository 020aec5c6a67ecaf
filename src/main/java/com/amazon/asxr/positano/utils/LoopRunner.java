package com.amazon.asxr.positano.utils;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Task manager utility that allows scheduling and running of tasks under a heartbeat interval.
 */
public class LoopRunner {

    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(THREAD_POOL_SIZE);
    private static final int THREAD_POOL_SIZE = 1;
    private final Runnable mTask;
    private final long mHeartBeatIntervalMillis;
    private RunnableScheduledFuture periodicTask;

    private LoopRunner(final long heartBeatIntervalMillis, @Nonnull final Runnable task) {
        Preconditions.checkArgument(heartBeatIntervalMillis > 0L, "The interval value between each update should be positive.");
        mTask = Preconditions.checkNotNull(task, "The task to be run periodically cannot be NULL");
        mHeartBeatIntervalMillis = heartBeatIntervalMillis;
    }

    /**
     * Start looping the task.
     */
    public void start() {
        DLog.devf("Starting loop runner for %s", mTask);

        if (periodicTask == null || periodicTask.isCancelled()) {
            periodicTask = (RunnableScheduledFuture) this.scheduler.scheduleAtFixedRate(mTask, 0L, mHeartBeatIntervalMillis, TimeUnit.MILLISECONDS);
        } else {
            periodicTask.run();
        }
    }

    /**
     * Stop looping the task.
     */
    public void stop() {
        DLog.devf("Stopping loop runner for %s", mTask);
        periodicTask.cancel(true);
    }

    public static class Factory {
        /**
         * Create a LoopRunner with a given interval and task.
         *
         * @param intervalMillis the interval value between each update in millis
         * @param task the task meant to run in a given interval
         *
         * @return the LoopRunner
         */
        public LoopRunner newLoopRunner(final long intervalMillis, final Runnable task) {
            return new LoopRunner(intervalMillis, task);
        }
    }
}
