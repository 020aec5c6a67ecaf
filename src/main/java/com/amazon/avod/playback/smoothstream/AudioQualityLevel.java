package com.amazon.avod.playback.smoothstream;

/**
 * An audio encoding of a stream.
 */
public interface AudioQualityLevel extends QualityLevel {
    /** @return the audio format tag of the encoding. */
    int getAudioTag();

    int getBitsPerSample();

    int getNumChannels();

    /** @return samples per second. */
    int getSampleRate();

    /** @return whether the encoding carries Dolby Atmos. */
    boolean isAtmos();
}
