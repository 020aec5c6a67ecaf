package com.amazon.avod.media.playback.avsync;

/**
 * A source of elapsed playback time, such as the position of an audio output, that a
 * {@link MediaClock} can follow instead of the system clock.
 */
public interface TimeSource {
    /**
     * @return the playback time elapsed since the source started, in microseconds
     */
    long getElapsedTimeUs();
}
