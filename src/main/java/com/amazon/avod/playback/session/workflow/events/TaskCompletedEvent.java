/*
 * Marks a task that finished without failure. It holds nothing beyond the task, which it passes to
 * its base event class.
 */
package com.amazon.avod.playback.session.workflow.events;

import com.amazon.avod.playback.session.workflow.scheduler.Task;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Posted when a {@link Task} completed successfully.
 */
@Immutable
public class TaskCompletedEvent extends BaseTaskEvent {
    public TaskCompletedEvent(@Nonnull final Task task) {
        super(task);
    }
}
