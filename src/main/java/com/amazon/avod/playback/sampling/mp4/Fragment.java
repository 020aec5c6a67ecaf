package com.amazon.avod.playback.sampling.mp4;

import com.amazon.avod.playback.sampling.SampleEncryptionInfo;

import java.nio.ByteBuffer;

/**
 * An MP4 fragment as the adroit parser gives it: its samples, by index, with their data, size,
 * duration, presentation time and encryption. It holds parser memory until released.
 */
public interface Fragment {
    int getSampleCount();

    ByteBuffer getSampleData(int sampleIndex);

    long getSampleSize(int sampleIndex);

    long getSampleDuration(int sampleIndex);

    long getPresentationTime(int sampleIndex);

    SampleEncryptionInfo getEncryptionInfo(int sampleIndex);

    /**
     * Frees what the parser holds for this fragment; its samples must not be read afterwards.
     */
    void release();
}
