/*
 * Marks a task that began running. It holds nothing beyond the task, which it passes to its base
 * event class.
 */
package com.amazon.avod.playback.session.workflow.events;

import com.amazon.avod.playback.session.workflow.scheduler.Task;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Posted when a {@link Task} started.
 */
@Immutable
public class TaskStartedEvent extends BaseTaskEvent {
    public TaskStartedEvent(@Nonnull final Task task) {
        super(task);
    }
}
