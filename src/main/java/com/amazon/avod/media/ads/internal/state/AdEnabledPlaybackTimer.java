package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * non-concurrent timer for ad queries
 */
@NotThreadSafe
public class AdEnabledPlaybackTimer {
    private final TimeSpan mTimeout;
    private Timer mTimer;

    public AdEnabledPlaybackTimer(final TimeSpan timeout) {
        mTimeout = timeout;
    }
    
    /**
     * Gets the timeout
     * 
     * @return the timeout
     */
    @Nonnull
    public TimeSpan getTimeout() {
        return mTimeout;
    }
    
    /*
     * overridable to allow mocks :-P
     */
    @VisibleForTesting
    protected Timer newTimer() {
        return new Timer();
    }

    /**
     * Starts a new timer that runs the task once on timeout, unless the timeout is infinite.
     *
     * @param timeoutTask the task to execute on timeout
     */
    public void start(final TimerTask timeoutTask) {
        // TimeSpan.MAX_VALUE means no timeout: nothing is scheduled, timeoutTask is not
        // null-checked, and mTimer keeps whatever value it had.
        if (!mTimeout.equals(TimeSpan.MAX_VALUE)) {
            Preconditions.checkNotNull(timeoutTask);
            // A fresh Timer is created for every start, because a cancelled java.util.Timer cannot
            // schedule again.
            mTimer = newTimer();
            mTimer.schedule(timeoutTask, mTimeout.getTotalMilliseconds());
        }
    }
    
    /**
     * Stops the timer if it has been started.
     */
    public void stop() {
        if (mTimer != null) {
            // cancel() drops the pending timeout task, and nulling mTimer makes a repeated stop()
            // a no-op.
            mTimer.cancel();
            mTimer = null;
        }
    }
}
