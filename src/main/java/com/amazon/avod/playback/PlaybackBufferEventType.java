package com.amazon.avod.playback;

/**
 * Why playback is buffering.
 */
public enum PlaybackBufferEventType {
    /** Loading before the first frame. */
    INITIAL_LOADING,
    /** Refilling after a seek. */
    SEEK,
    /** The buffer ran dry during playback. */
    UNEXPECTED,
    /** A live stream is switching to a new key. */
    LIVE_KEY_ROTATION,
    /** A live stream is failing over to another origin. */
    LIVE_ORIGIN_FAILOVER
}
