package com.amazon.avod.playback.session.workflow.scheduler;

/**
 * A unit of work of a playback workflow, run by a {@link TaskScheduler} once the tasks it depends on completed.
 */
public interface Task extends Runnable {
    /**
     * Asks the task to stop early; a task that can't stop once started ignores this.
     */
    void abort();
}
