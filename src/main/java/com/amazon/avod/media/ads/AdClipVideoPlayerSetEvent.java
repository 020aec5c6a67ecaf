package com.amazon.avod.media.ads;

import com.amazon.avod.media.playback.VideoPlayer;

import javax.annotation.Nullable;

/**
 * Posted when an ad clip's player starts playing in place of the primary player.
 */
public class AdClipVideoPlayerSetEvent {
    private final VideoPlayer mVideoPlayer;

    public AdClipVideoPlayerSetEvent(@Nullable final VideoPlayer videoPlayer) {
        mVideoPlayer = videoPlayer;
    }

    @Nullable
    public VideoPlayer getVideoPlayer() {
        return mVideoPlayer;
    }
}
