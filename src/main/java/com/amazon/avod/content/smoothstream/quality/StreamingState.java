package com.amazon.avod.content.smoothstream.quality;

/**
 * The state of a stream that its bitrate selection takes into account.
 */
public enum StreamingState {
    /** Starting up: not enough content buffered yet to resume playback. */
    STARTING,
    /** Playing with enough content buffered. */
    NORMAL,
    /** Refilling the buffer after a seek. */
    SEEKING
}
