package com.amazon.avod.playback.sampling;

/**
 * The outcome of reading the next sample of a stream.
 */
public enum SampleReadResult {
    /** A sample was read into the holder. */
    SAMPLE_READY,
    /** The next sample is not downloaded yet. */
    WAITING_FOR_IO,
    /** The stream has ended. */
    NO_MORE_DATA,
    /** There is no stream of the asked type. */
    NO_STREAM_AVAILABLE
}
