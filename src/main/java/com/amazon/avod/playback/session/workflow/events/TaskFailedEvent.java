/*
 * Marks a task that failed. It holds nothing beyond the task, which it passes to its base event
 * class.
 */
package com.amazon.avod.playback.session.workflow.events;

import com.amazon.avod.playback.session.workflow.scheduler.Task;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Posted when a {@link Task} failed.
 */
@Immutable
public class TaskFailedEvent extends BaseTaskEvent {
    public TaskFailedEvent(@Nonnull final Task task) {
        super(task);
    }
}
