package com.amazon.avod.media.playback;

/**
 * Where the data that a playback starts from comes from.
 */
public enum PlaybackDataSource {
    /** Streamed from the network. */
    STREAMING,
    /** Streamed, with the player set up ahead of time. */
    STREAMING_PREINITIALIAZED,
    /** Read from a download on the device. */
    DOWNLOADED,
    /** Read from a download, with the player set up ahead of time. */
    DOWNLOADED_PREINITIALIZED,
    /** Streamed through a content session that was started ahead of time. */
    SESSION_PRESTARTED,
    /** All the data needed to start was cached beforehand. */
    FULLY_CACHED,
    /** The video needed to start was cached beforehand, but not the audio. */
    FULLY_CACHED_NO_AUDIO,
    /** Fully cached, through a content session that was started ahead of time. */
    FULLY_CACHED_SESSION_PRESTARTED,
    /** Part of the data needed to start was cached beforehand. */
    PARTIALLY_CACHED
}
