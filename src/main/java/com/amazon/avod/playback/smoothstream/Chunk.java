package com.amazon.avod.playback.smoothstream;

/**
 * One chunk (fragment) of a stream, as the manifest lists it. Times are in the stream's time scale.
 */
public interface Chunk {
    long getTimeStamp();

    long getDuration();
}
