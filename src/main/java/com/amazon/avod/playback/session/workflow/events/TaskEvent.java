package com.amazon.avod.playback.session.workflow.events;

import com.amazon.avod.playback.session.workflow.scheduler.Task;

import javax.annotation.Nonnull;

/**
 * An event in the life of a {@link Task}, posted on the workflow's event bus.
 */
public interface TaskEvent {
    @Nonnull
    Task getTask();
}
