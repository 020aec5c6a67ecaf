package com.amazon.avod.content.smoothstream.manifest;

/**
 * One encoding of a stream: its bitrate, codec and timescale.
 */
public interface QualityLevel {
    /**
     * @return the bitrate of this level in bits per second.
     */
    int getBitrate();

    String getCodecData();

    String getFourCC();

    /**
     * @return the frame rate, or 0 when the manifest gives none.
     */
    float getFrameRate();

    int getNalUnitlengthField();

    long getTimeScale();
}
