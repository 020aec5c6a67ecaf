package com.amazon.avod.content.smoothstream;

/**
 * How a streaming session picks the audio stream and bitrate it starts with.
 */
public enum StartAudioBitrateSelectionMode {
    /** From the bandwidth seen on the network before. */
    NETWORK_HISTORY_BASED,
    /** From the audio format (codec and channels) asked for, within the bitrate cap. */
    AUDIO_FORMAT_BASED,
    /** At a fixed, configured bitrate. */
    FIXED
}
