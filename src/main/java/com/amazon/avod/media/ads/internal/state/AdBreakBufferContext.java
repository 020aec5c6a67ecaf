package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * How much the current ad break has buffered: the number of re-buffers and the time spent in them,
 * which decide when a break buffers too much and fails.
 */
@ThreadSafe
public class AdBreakBufferContext {
    private final Stopwatch mBufferStopwatch = Stopwatch.createUnstarted();
    private int mCurrentBreakBuffersCount;

    /**
     * Starts counting anew for a new break.
     */
    public synchronized void reset() {
        mBufferStopwatch.reset();
        mCurrentBreakBuffersCount = 0;
    }

    public synchronized void incrementCurrentBreakBuffersCount() {
        mCurrentBreakBuffersCount++;
    }

    public synchronized int getCurrentBreakBuffersCount() {
        return mCurrentBreakBuffersCount;
    }

    /**
     * Starts timing a buffer; a buffer already being timed goes on being timed.
     */
    public synchronized void startBufferStopwatch() {
        if (!mBufferStopwatch.isRunning()) {
            mBufferStopwatch.start();
        }
    }

    /**
     * Stops timing at the end of a buffer; the time spent so far in the break is kept.
     */
    public synchronized void stopBufferStopwatch() {
        if (mBufferStopwatch.isRunning()) {
            mBufferStopwatch.stop();
        }
    }

    /**
     * @return the time the current break has spent buffering.
     */
    @Nonnull
    public synchronized TimeSpan getBufferStopwatchTime() {
        return TimeSpan.fromMilliseconds(mBufferStopwatch.elapsed(TimeUnit.MILLISECONDS));
    }
}
