package com.amazon.avod.playback.session.workflow.scheduler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs {@link Task}s, each after the tasks it depends on completed.
 */
public interface TaskScheduler {
    /**
     * Schedules a task to run after its dependencies.
     *
     * @return true if the task was accepted.
     */
    boolean addTask(@Nonnull Task task, @Nonnull Task... dependencies);

    /**
     * Starts running the scheduled tasks.
     */
    void startProcessing();

    /**
     * Stops running tasks; tasks not yet started are dropped.
     */
    void stopProcessing();

    /**
     * Stops running tasks, aborting the running ones, then runs the given task (e.g. a teardown).
     */
    void stopProcessingAndExecuteTask(@Nullable Task taskToSchedule);
}
