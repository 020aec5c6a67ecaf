package com.amazon.avod.playback.session.workflow.events;

import com.amazon.avod.playback.session.workflow.scheduler.Task;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Abstract implementations of {@link TaskEvent}
 */
@Immutable
public abstract class BaseTaskEvent implements TaskEvent {

    private final Task mTask;

    /**
     * Constructor
     *
     * @param task - {@link Task} to be executed.
     */
    protected BaseTaskEvent(@Nonnull final Task task) {
        // Fails fast on a null task here, so getTask() can return the stored reference without any
        // null check.
        mTask = Preconditions.checkNotNull(task, "task");
    }

    @Override
    @Nonnull
    public final Task getTask() {
        return mTask;
    }
}
