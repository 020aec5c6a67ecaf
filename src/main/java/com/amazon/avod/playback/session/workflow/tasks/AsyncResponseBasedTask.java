package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.workflow.scheduler.BaseTask;
import com.amazon.avod.util.DLog;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Base class for a task that responds to an asynchronous event somewhere in a pipeline of components.
 */
public abstract class AsyncResponseBasedTask extends BaseTask {
    private final ExceptionCallback mExceptionCallback;

    /**
     * @param eventBus Event bus to use for task-level events.
     * @param exceptionCallback Callback to use to make a decision about how to handle errors.
     */
    protected AsyncResponseBasedTask(@Nonnull final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback) {
        super(eventBus);
        mExceptionCallback = checkNotNull(exceptionCallback, "exceptionCallback");
    }

    /**
     * Abort always ends in success after the subclass hook, so an aborted task is never reported
     * as failed.
     */
    @Override
    public final void abort()  {
        DLog.logf("Aborting task: %s", getClass().getSimpleName());
        executeAbort();
        notifyTaskSuccess();
    }

    /**
     * Subclasses should override this method to implement their task-specific handling of an aborted task.
     */
    public abstract void executeAbort();

    /**
     * Subclasses should call this method when they run into an error condition.
     *
     * @param exception Exception to pass to the handler to determine what kind of error handling we need to do.
     */
    protected void notifyFailure(@Nonnull final MediaException exception) {
        checkNotNull(exception, "exception");
        // The callback sees the exception before the task is marked failed.
        mExceptionCallback.call(exception);
        notifyTaskFailure();
    }

    /**
     * Makes the task runnable.
     */
    @Override
    public final void run() {
        // Only MediaException becomes a failure, and runtime exceptions leave run. Success is not
        // signalled here. Subclasses signal it when their work completes.
        try {
            this.notifyTaskStarted();
            execute();
        } catch (MediaException exception) {
            notifyFailure(exception);
        }
    }
}
