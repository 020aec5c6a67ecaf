package com.amazon.avod.media.playback.internal;

/**
 * The states of a simple video player.
 */
public enum GenericVideoPlayerState {
    UNINITIALIZED(false),
    PREPARING(false),
    PREPARED(true),
    PLAYING(true),
    PAUSED(true),
    BUFFERING(true),
    PAUSED_DURING_BUFFERING(true),
    SEEKING(true),
    COMPLETED(true),
    ERRORED(false),
    TERMINATED(false);

    private final boolean mIsPlayback;

    GenericVideoPlayerState(final boolean isPlayback) {
        mIsPlayback = isPlayback;
    }

    /**
     * @return whether the player has prepared the media and not yet failed or been terminated, so
     *         that position, duration and playing state can be asked
     */
    public boolean isPlayback() {
        return mIsPlayback;
    }
}
