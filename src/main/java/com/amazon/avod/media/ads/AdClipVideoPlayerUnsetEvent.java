package com.amazon.avod.media.ads;

import com.amazon.avod.media.playback.VideoPlayer;

import javax.annotation.Nullable;

/**
 * Posted when an ad clip's player stops being the one playing.
 */
public class AdClipVideoPlayerUnsetEvent {
    private final VideoPlayer mVideoPlayer;

    public AdClipVideoPlayerUnsetEvent(@Nullable final VideoPlayer videoPlayer) {
        mVideoPlayer = videoPlayer;
    }

    @Nullable
    public VideoPlayer getVideoPlayer() {
        return mVideoPlayer;
    }
}
