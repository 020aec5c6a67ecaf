package com.amazon.avod.content.dash.quality.heuristic;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * What the parts of one heuristics instance share and may read from any thread: the latest state
 * of the player. It starts as {@link HeuristicsPlaybackState#NotPlaying}.
 */
public class HeuristicsSharedInfo {
    private volatile HeuristicsPlaybackState mPlaybackState = HeuristicsPlaybackState.NotPlaying;

    @Nonnull
    public HeuristicsPlaybackState getPlaybackState() {
        return mPlaybackState;
    }

    public void setPlaybackState(@Nonnull final HeuristicsPlaybackState playbackState) {
        mPlaybackState = Preconditions.checkNotNull(playbackState, "playbackState");
    }
}
