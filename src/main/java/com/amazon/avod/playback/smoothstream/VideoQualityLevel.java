package com.amazon.avod.playback.smoothstream;

/**
 * A video encoding of a stream.
 */
public interface VideoQualityLevel extends QualityLevel {
    int getMaxWidth();

    int getMaxHeight();
}
