package com.amazon.avod.playback.event;

import com.amazon.avod.media.TimeSpan;

import javax.annotation.Nullable;

/**
 * Playback Event indicating that the rights to play were validated, naming the authority that granted them.
 */
public class PlaybackRightsValidatedEvent extends PlaybackEvent {
    private final String mPlaybackAuthorityId;

    public PlaybackRightsValidatedEvent(@Nullable final String playbackAuthorityId) {
        super(TimeSpan.now());
        mPlaybackAuthorityId = playbackAuthorityId;
    }

    @Nullable
    public String getPlaybackAuthorityId() {
        return mPlaybackAuthorityId;
    }
}
