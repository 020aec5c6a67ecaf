package com.amazon.avod.media.playback.avsync;

import android.os.SystemClock;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * The clock that the media pipelines render against. It runs from the media time it is started
 * at, advancing with its {@link TimeSource} when it has one, else with the system clock.
 */
@ThreadSafe
public class MediaClock {
    private boolean mIsStarted;
    private long mStartMediaTimeUs;
    private long mStartSystemTimeUs;
    private long mStartSourceTimeUs;
    @Nullable
    private TimeSource mTimeSource;

    /**
     * Sets the source the clock follows from its next start; null returns it to the system clock.
     */
    public synchronized void setTimeSource(@Nullable final TimeSource timeSource) {
        Preconditions.checkState(!mIsStarted, "The time source cannot change while the clock runs");
        mTimeSource = timeSource;
    }

    /**
     * Starts the clock at the given media time.
     */
    public synchronized void start(final long startMediaTimeUs) {
        mStartMediaTimeUs = startMediaTimeUs;
        mStartSystemTimeUs = systemTimeUs();
        mStartSourceTimeUs = mTimeSource != null ? mTimeSource.getElapsedTimeUs() : 0;
        mIsStarted = true;
    }

    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    /**
     * @return the current media time in microseconds; while stopped, the time it stopped at
     */
    public synchronized long getCurrentMediaTimeUs() {
        if (!mIsStarted) {
            return mStartMediaTimeUs;
        }
        final long elapsedUs = mTimeSource != null
                ? mTimeSource.getElapsedTimeUs() - mStartSourceTimeUs
                : systemTimeUs() - mStartSystemTimeUs;
        return mStartMediaTimeUs + Math.max(elapsedUs, 0);
    }

    /**
     * Stops the clock where it is; it is started again from the media time given to {@link #start}.
     *
     * @return the media time the clock stopped at, in microseconds
     */
    public synchronized long pause() {
        final long mediaTimeUs = getCurrentMediaTimeUs();
        mStartMediaTimeUs = mediaTimeUs;
        mIsStarted = false;
        return mediaTimeUs;
    }

    /**
     * Stops the clock, as on a flush; the next start sets its time anew.
     */
    public synchronized void stop() {
        pause();
    }

    @Nonnull
    @Override
    public synchronized String toString() {
        return String.format("MediaClock(started=%s, mediaTimeUs=%d)", mIsStarted, getCurrentMediaTimeUs());
    }

    private static long systemTimeUs() {
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }
}
