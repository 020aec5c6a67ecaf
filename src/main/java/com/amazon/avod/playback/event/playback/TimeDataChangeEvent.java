/*
 * Reports the play position in milliseconds, keeping the raw count for the getter and converting
 * it to a TimeSpan for the base event's time stamp.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.event.PlaybackEvent;

/**
 * Playback Event telling the current play position, in milliseconds.
 */
public class TimeDataChangeEvent extends PlaybackEvent {
    private final long mPlaybackCurrentPosition;

    public TimeDataChangeEvent(final long playbackCurrentPosition) {
        super(TimeSpan.fromMilliseconds(playbackCurrentPosition));
        mPlaybackCurrentPosition = playbackCurrentPosition;
    }

    public long getPlaybackCurrentPosition() {
        return mPlaybackCurrentPosition;
    }
}
