/*
 * Snapshot of playback progress taken while playing: four nanosecond readings for the play head,
 * the last rendered time stamp and the last video and audio submitted to the native renderer, plus
 * optional renderer performance data. The play-head reading doubles as the base event's time
 * stamp, so the two always agree.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.playback.event.PlaybackEvent;

import javax.annotation.Nullable;

/**
 * Periodic Playback Event while playing: the play head, what was last given to the renderer and the renderer's performance.
 */
public class StatusEvent extends PlaybackEvent {
    private final long mCurrentTimeInNanos;
    private final long mLastRenderedTimeStampInNanos;
    private final long mLastSubmittedVideoToNativeInNanos;
    private final long mLastSubmittedAudioToNativeInNanos;
    private final RendererPerformanceData mRendererPerformanceData;

    public StatusEvent(final long currentTimeInNanos,
                       final long lastRenderedTimeStampInNanos,
                       final long lastSubmittedVideoToNativeInNanos,
                       final long lastSubmittedAudioToNativeInNanos,
                       @Nullable final RendererPerformanceData rendererPerformanceData) {
        // Wraps the same play-head count in a TimeSpan for the base class, while
        // getCurrentTimeInNanos returns the raw long.
        super(new TimeSpan(currentTimeInNanos));
        mCurrentTimeInNanos = currentTimeInNanos;
        mLastRenderedTimeStampInNanos = lastRenderedTimeStampInNanos;
        mLastSubmittedVideoToNativeInNanos = lastSubmittedVideoToNativeInNanos;
        mLastSubmittedAudioToNativeInNanos = lastSubmittedAudioToNativeInNanos;
        // Not checked: it may be null, as the @Nullable annotations on the parameter and getter
        // allow, so readers must test it.
        mRendererPerformanceData = rendererPerformanceData;
    }

    public long getCurrentTimeInNanos() {
        return mCurrentTimeInNanos;
    }

    public long getLastRenderedTimeStampInNanos() {
        return mLastRenderedTimeStampInNanos;
    }

    public long getLastSubmittedVideoToNativeInNanos() {
        return mLastSubmittedVideoToNativeInNanos;
    }

    public long getLastSubmittedAudioToNativeInNanos() {
        return mLastSubmittedAudioToNativeInNanos;
    }

    @Nullable
    public RendererPerformanceData getRendererPerformanceData() {
        return mRendererPerformanceData;
    }
}
