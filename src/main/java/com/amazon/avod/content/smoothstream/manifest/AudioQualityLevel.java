package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.AudioFormat;

import javax.annotation.Nonnull;

/**
 * An audio encoding, with its channel and sample layout.
 */
public interface AudioQualityLevel extends QualityLevel {
    @Nonnull
    AudioFormat getAudioFormat();

    int getAudioTag();

    int getBitsPerSample();

    int getNumChannels();

    int getSampleRate();
}
