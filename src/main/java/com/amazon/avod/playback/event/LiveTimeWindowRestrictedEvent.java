package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;

/**
 * Playback Event indicating that the seekable window of a live stream was restricted to a duration.
 */
public class LiveTimeWindowRestrictedEvent extends PlaybackEvent {
    private final long mDurationMillis;

    public LiveTimeWindowRestrictedEvent(final long durationMillis) {
        super(TimeSpan.now());
        mDurationMillis = durationMillis;
    }

    public long getDurationMillis() {
        return mDurationMillis;
    }
}
