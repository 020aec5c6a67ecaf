package com.amazon.avod.media.ads.internal.state;

/**
 * Told when the user starts the playback, after the presentation was prepared.
 */
public interface UserLaunchedPlaybackListener {
    void userLaunchedPlayback();
}
