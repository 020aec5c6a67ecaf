/*
 * Holds four flags fixed at construction and answers whether pausing, seeking backward and seeking
 * forward are allowed. Each of the three getters ANDs its own flag with the player control flag,
 * so player control off turns all three off whatever their own flags say. toString prints the four
 * raw flags as given, not the combined answers.
 */
package com.amazon.avod.content.urlvending;

import com.google.common.base.MoreObjects;

/**
 * Which controls of the player's timeline a title allows: pausing, seeking backward and seeking
 * forward, each under the switch for player control as a whole.
 */
public class TimeShiftPolicy {
    /**
     * Master switch: every getter reads it, but no getter returns it on its own.
     */
    private final boolean mIsPlayerControlEnabled;
    private final boolean mIsPlayPauseControlEnabled;
    private final boolean mIsSeekBackwardEnabled;
    private final boolean mIsSeekForwardEnabled;

    public TimeShiftPolicy(final boolean isPlayerControlEnabled, final boolean isPlayPauseControlEnabled,
            final boolean isSeekBackwardEnabled, final boolean isSeekForwardEnabled) {
        mIsPlayerControlEnabled = isPlayerControlEnabled;
        mIsPlayPauseControlEnabled = isPlayPauseControlEnabled;
        mIsSeekBackwardEnabled = isSeekBackwardEnabled;
        mIsSeekForwardEnabled = isSeekForwardEnabled;
    }

    public boolean isPlayPauseControlEnabled() {
        // With player control false and play/pause true this gives false; only both true gives
        // true.
        return mIsPlayerControlEnabled && mIsPlayPauseControlEnabled;
    }

    public boolean isSeekBackwardEnabled() {
        return mIsPlayerControlEnabled && mIsSeekBackwardEnabled;
    }

    public boolean isSeekForwardEnabled() {
        return mIsPlayerControlEnabled && mIsSeekForwardEnabled;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("playerControlEnabled", mIsPlayerControlEnabled)
                .add("playPauseControlEnabled", mIsPlayPauseControlEnabled)
                .add("seekBackwardEnabled", mIsSeekBackwardEnabled)
                .add("seekForwardEnabled", mIsSeekForwardEnabled)
                .toString();
    }
}
