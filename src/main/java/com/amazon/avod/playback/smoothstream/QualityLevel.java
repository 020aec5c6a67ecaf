package com.amazon.avod.playback.smoothstream;

/**
 * One encoding (quality level) of a stream, as the manifest lists it.
 */
public interface QualityLevel {
    /** @return bits per second. */
    int getBitrate();

    /** @return the codec's FourCC, e.g. "AVC1". */
    String getFourCC();

    /** @return the codec private data, hex encoded. */
    String getCodecData();

    /** @return the length in bytes of the NAL unit length field of an H.264 stream. */
    int getNalUnitlengthField();
}
