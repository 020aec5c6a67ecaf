package com.amazon.avod.playback;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Where playback stood when a playback event happened, and which kind of player sent it.
 */
public class PlaybackEventContext {
    /**
     * The kind of player that sent an event.
     */
    public enum PlayerType {
        /** The adaptive streaming player of this framework. */
        AVOD_PLAYER,
        /** Android's MediaPlayer. */
        ANDROID_PLAYER,
        /** The player that shows a still image. */
        IMAGE_PLAYER
    }

    private final long mPlayHeadPositionInMillis;
    private final PlayerType mPlayerType;

    public PlaybackEventContext(final long playHeadPositionInMillis) {
        this(playHeadPositionInMillis, PlayerType.AVOD_PLAYER);
    }

    public PlaybackEventContext(final long playHeadPositionInMillis, @Nonnull final PlayerType playerType) {
        mPlayHeadPositionInMillis = playHeadPositionInMillis;
        mPlayerType = Preconditions.checkNotNull(playerType, "playerType");
    }

    public long getPlayHeadPositionInMillis() {
        return mPlayHeadPositionInMillis;
    }

    @Nonnull
    public PlayerType getPlayerType() {
        return mPlayerType;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("playHeadPositionInMillis", mPlayHeadPositionInMillis)
                .add("playerType", mPlayerType)
                .toString();
    }
}
