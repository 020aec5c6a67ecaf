package com.amazon.avod.media.framework.util;

import android.os.CountDownTimer;

import com.amazon.avod.playback.threading.Tickers;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

/**
 * This class exists to fix a defect in {@link android.os.CountDownTimer}: the failure to easily
 * support pausing/resuming a countdown timer. It does this through keeping track if the timer is
 * currently
 * running, uninitialized (thus posessing no state), or is "paused".
 * Acts very similarly to CountdownTimer.
 *
 */
public class PausableCountDownTimer {

    /**
     * The possible state of the timer.
     */
    private enum TimerState {
        UNINITIALIZED,
        RUNNING,
        PAUSED;
    }

    /**
     * Holds the full countdown while PAUSED. Once RUNNING it holds the length of the current run,
     * which is measured against mStopwatch.
     */
    private long mDuration;
    private TimerState mState = TimerState.UNINITIALIZED;
    private final Stopwatch mStopwatch = Stopwatch.createUnstarted(Tickers.androidTicker());
    private CountDownTimer mTimer;
    private Runnable mLatestTask;
    private final Object mLock = new Object();

    /**
     * Set to true to manually trigger the countdown timer via {@link #manuallyTriggerTimer()}
     * rather than by letting Android countdown the time.
     */
    @VisibleForTesting
    boolean mUseManualTrigger = false;

    /**
     * Cancels the timer, invalidates what it is doing, and drops the task entirely.
     */
    public void cancel() {
        synchronized(mLock) {
            // Only RUNNING has a live mTimer. PAUSED and UNINITIALIZED have nothing to stop.
            if (mState == TimerState.RUNNING) {
                mTimer.cancel();
            }
            mLatestTask = null;
            mState = TimerState.UNINITIALIZED;
        }
    }

    /**
     * Returns the time between the current (uninitialized) and the end of the countdown
     * operation.
     *
     * @return The (absolute) time until the last thing set in {@link #set(long)} is to occur.
     */
    public long getRemainingTime() {
        long time = 0L;
        synchronized (mLock) {
            switch (mState) {
                case RUNNING: {
                    time = mDuration - mStopwatch.elapsed(TimeUnit.MILLISECONDS);
                    break;
                }
                case PAUSED: {
                    time = mDuration;
                    break;
                }
                case UNINITIALIZED:
                default:
                    time = 0L;
                    break;
            }
            // Clamps to 0 once the stopwatch has passed the duration but onFinish has not yet run.
            if (time > 0L) {
                return time;
            } else {
                return 0L;
            }
        }
    }

    /**
     * If {@link #mUseManualTrigger} is true, calling this will manually trigger the timer to
     * finish its counter.  If this has already finished, this method will do nothing.
     */
    @VisibleForTesting
    void manuallyTriggerTimer() {
        synchronized (mLock) {
            if (mState == TimerState.RUNNING) {
                // Here the task runs while mLock is held, unlike in the Android-driven path.
                mTimer.onFinish();
            }
        }
    }

    /**
     * Pauses the current running task.
     */
    public void pause() {
        synchronized(mLock) {
            if (mState == TimerState.RUNNING) {
                // Order matters: the state must still be RUNNING when getRemainingTime runs, or it
                // would return the old mDuration. Example: set(5000), start, then pause after 2000
                // stores 3000, so resume counts down only 3000 more.
                mStopwatch.stop();
                mTimer.cancel();
                mDuration = getRemainingTime();
                mState = TimerState.PAUSED;
            }
        }
    }

    /**
     * Resume countdown and task from paused state.
     */
    public void resume() {
        synchronized(mLock) {
            // After cancel or completion the task is null and nothing happens. While RUNNING,
            // start ignores the call because the state is not PAUSED.
            if (mLatestTask != null) {
                start(mLatestTask);
            }
        }
    }

    /**
     * Sets the amount of time until the timer will expire.  This does not _start_ the timer,
     * but it will reset it in the state not started so that its ready to be.
     *
     * @param duration Time until timer expires.  Must be greater than 0.
     */
    public void set(final long duration) {
        synchronized(mLock) {
            // A zero or negative duration throws IllegalArgumentException.
            Preconditions.checkArgument(duration > 0);
            // Stops any running countdown and drops the previous task, so start must supply a task
            // again.
            cancel();
            mDuration = duration;
            mState = TimerState.PAUSED;
        }
    }

    /**
     * Start the timer in a paused state. If not states the timer will do nothing.
     * @param task The task to be executed when the timer expires.
     */
    public void start(final Runnable task) {
        synchronized(mLock) {
            Preconditions.checkNotNull(task);
            // Does nothing unless set or pause left the timer PAUSED, so a second start while
            // running is ignored.
            if (mState == TimerState.PAUSED) {
                // Each run measures its elapsed time from zero against the current mDuration.
                mStopwatch.reset();
                mState = TimerState.RUNNING;
                mLatestTask = task;
                // Captured locally because cancel() in onFinish clears mLatestTask before the task
                // runs.
                final Runnable threadTask = mLatestTask;
                // Using the duration as the tick interval means only onFinish matters.
                mTimer = new CountDownTimer(mDuration, mDuration) {
                    @Override
                    public void onFinish() {
                        // Resetting to UNINITIALIZED first makes a later resume() a no-op for a
                        // finished task.
                        PausableCountDownTimer.this.cancel();
                        threadTask.run();
                    }

                    @Override
                    public void onTick(final long millisUntilFinished) {
                        // unused, optional override
                    }

                };
                mStopwatch.start();

                // in tests, the timer is triggered manually instead
                if (!mUseManualTrigger) {
                    mTimer.start();
                }
            }
        }
    }
}
