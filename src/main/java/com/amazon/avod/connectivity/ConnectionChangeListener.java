package com.amazon.avod.connectivity;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * A {@link ConnectivityChangeListener} that the {@link NetworkConnectionManager} hands its event
 * executor when the listener is registered, so that work on a change can leave the thread that
 * reports it.
 */
public abstract class ConnectionChangeListener implements ConnectivityChangeListener {
    private volatile Optional<ExecutorService> mEventExecutor = Optional.absent();

    /**
     * Called when the listener is registered.
     *
     * @param eventExecutor the executor to run event work on
     */
    public void initialize(@Nonnull final ExecutorService eventExecutor) {
        mEventExecutor = Optional.of(Preconditions.checkNotNull(eventExecutor, "eventExecutor"));
    }

    /**
     * Runs the work on the event executor, or right here if the listener was not registered (yet).
     */
    protected void runOnEventExecutor(@Nonnull final Runnable work) {
        Preconditions.checkNotNull(work, "work");
        final Optional<ExecutorService> eventExecutor = mEventExecutor;
        if (eventExecutor.isPresent()) {
            eventExecutor.get().execute(work);
        } else {
            work.run();
        }
    }
}
