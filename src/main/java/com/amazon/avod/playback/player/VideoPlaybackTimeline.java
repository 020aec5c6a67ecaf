package com.amazon.avod.playback.player;

import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.google.common.base.Preconditions;

/**
 * Responsible for timestamp bookkeeping for a single playback.
 * We have two source of times that we maintain to determine where we are in the playback ({@link #mLastObservedTimeInNanoseconds},
 * the time, as observed by the renderer that is rendering samples, and {@link #mOverrideTimeInNanoseconds}, the value set by calls
 * to {@link #setOverrideTimeInNanos}.
 */
public class VideoPlaybackTimeline {
    private final VideoRenderer mRenderer;
    private final Object mMutex = new Object();
    /**
     * -1 marks no override, so -1 ns itself cannot be used as an override time.
     */
    private static final long INVALID_TIME = -1L;

    private long mLastObservedTimeInNanoseconds = 0L; //Time observed from renderer
    private long mOverrideSetAtInNanoseconds = 0L;
    private long mOverrideTimeInNanoseconds = INVALID_TIME;

    public VideoPlaybackTimeline(final VideoRenderer renderer) {
        mRenderer = Preconditions.checkNotNull(renderer);
    }

    /**
     * This is the interface for playback components using playback timeline to request when the video is currently at.
     *
     * @return The time of the currently playing video.
     */
    public long getCurrentPlayTimeInNanos() {
        synchronized (mMutex) {
            try {
                // If some process requests the current time, try to prime the observed time, but if it fails,
                // it doesn't need to terminate it.
                mLastObservedTimeInNanoseconds = mRenderer.getLastRenderedTimeStampInNanos();

                // An override stays valid only while the renderer time is unchanged since the override was set.
                // Otherwise it is cleared and we fall back to the renderer time.
                if (mOverrideTimeInNanoseconds != INVALID_TIME && mOverrideSetAtInNanoseconds == mLastObservedTimeInNanoseconds) {
                    return mOverrideTimeInNanoseconds;
                } else {
                    mOverrideSetAtInNanoseconds = 0L;
                    mOverrideTimeInNanoseconds = INVALID_TIME;
                    return mLastObservedTimeInNanoseconds;
                }
            } catch (final InvalidRendererTimestampException exception) {
                // If there is an Override Time, we still want to return a valid time even though there is a failure,
                // so we'll opt for a "best guess" case until the timestamp comes back fresh.
                if (mOverrideTimeInNanoseconds != INVALID_TIME && mOverrideSetAtInNanoseconds == mLastObservedTimeInNanoseconds) {
                    return mOverrideTimeInNanoseconds;
                } else {
                    return mLastObservedTimeInNanoseconds;
                }
            }
        }
    }

    /**
     * Sets the last time observed from the renderer.
     *
     * @param observedTimeInNanoseconds Time at which the playback just rendered.
     */
    public void setObservedTimeInNanos(final long observedTimeInNanoseconds) {
        synchronized (mMutex) {
            mLastObservedTimeInNanoseconds = observedTimeInNanoseconds;
        }
    }

    /**
     * Sets a time to report as the current playback time until the time observed from the renderer changes
     * from the one observed when this method was called.
     */
    public void setOverrideTimeInNanos(final long overrideTimeInNanoseconds) {
        synchronized (mMutex) {
            mOverrideTimeInNanoseconds = overrideTimeInNanoseconds;
            // Anchored to the last observed time, which only getCurrentPlayTimeInNanos or
            // setObservedTimeInNanos refresh, so the anchor can lag the renderer.
            mOverrideSetAtInNanoseconds = mLastObservedTimeInNanoseconds;
        }
    }
}
