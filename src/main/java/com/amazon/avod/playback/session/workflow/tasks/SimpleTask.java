package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.workflow.scheduler.BaseTask;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Base-class for tasks that execute so quickly that it does not make sense to
 * deal with simultaneous posting & handling of the resulting task lifecycle
 * events.
 */
public abstract class SimpleTask extends BaseTask {

    private final ExceptionCallback mExceptionCallback;

    /**
     * Constructs a new SimpleTask.
     *
     * @param eventBus
     *  The {@link EventBus} that will manage the task lifecycle events.
     * @param exceptionCallback
     *  The {@link ExceptionCallback} to fire if an exception occurrs during execution.
     */
    protected SimpleTask(final @Nonnull EventBus eventBus,
            final @Nonnull ExceptionCallback exceptionCallback) {
        super(eventBus);
        mExceptionCallback = Preconditions.checkNotNull(exceptionCallback, "exceptionCallback");
    }

    @Override
    public void abort() {
        // Aborting is a no-op; a started simple task always runs to completion.
        DLog.devf("Trying to abort a simple task. This can't be done.");
    }

    @Override
    public final void run() {
        // Only MediaException is caught. The callback fires before the failure notice. Unchecked
        // exceptions escape run with neither success nor failure notified. Success is notified
        // only if execute returns normally.
        try {
            notifyTaskStarted();

            execute();

            notifyTaskSuccess();
        } catch (final MediaException mediaException) {
            mExceptionCallback.call(mediaException);
            notifyTaskFailure();
        }
    }
}
