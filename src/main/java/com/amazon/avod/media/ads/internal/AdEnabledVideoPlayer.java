/*
 * Wraps a primary VideoPlayer and hands it to the proxy base class through getDelegate, while
 * start, pause and seekTo go to the ad-enabled playback manager instead. Both fields are set
 * together, either by the two-argument constructor or, after the no-argument constructor, by
 * initialize. Until then, each overridden method fails its state check with an
 * IllegalStateException.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * VideoPlayer that delegates to the primary player, while routing pause, seekTo and start
 * through the {@link AdEnabledPlaybackManager} so that ads can be played.
 */
public class AdEnabledVideoPlayer extends VideoPlayerProxy {
  
    private AdEnabledPlaybackManager mAdEnabledPlaybackManager;
    private VideoPlayer mPlayer;

    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public AdEnabledVideoPlayer() {
      // Do nothing
    }

    /**
     * @param player Video player to play the primary VOD.
     * @param adEnabledPlaybackManager AdEnabledPlayback manager to interface with.
     */
    public AdEnabledVideoPlayer(@Nonnull final VideoPlayer player, @Nonnull final AdEnabledPlaybackManager adEnabledPlaybackManager) {
        // A null player or manager fails fast with a NullPointerException named after the
        // argument.
        mPlayer = Preconditions.checkNotNull(player, "primaryPlayer");
        mAdEnabledPlaybackManager = Preconditions.checkNotNull(adEnabledPlaybackManager, "adEnabledPlaybackManager");
    }

    @Override
    protected VideoPlayer getDelegate() {
        // Guards the no-argument constructor path, where mPlayer stays null until initialize is
        // called.
        Preconditions.checkState(mPlayer != null, "Initialize must be called before the delegate can be retrieved.");
        return mPlayer;
    }

    @SuppressWarnings("DeprecatedIsStillUsed")
    @Deprecated
    public void initialize(final VideoPlayer player, final AdEnabledPlaybackManager adEnabledPlaybackManager) {
        mPlayer = Preconditions.checkNotNull(player);
        mAdEnabledPlaybackManager = Preconditions.checkNotNull(adEnabledPlaybackManager);
    }

    @Override
    public void pause() {
        // The guard checks mPlayer because both fields are assigned together, but pause itself
        // never reaches the primary player directly. It goes to the manager.
        Preconditions.checkState(mPlayer != null, "Initialize must be called before pause.");
        mAdEnabledPlaybackManager.pause();
    }

    @Override
    public void seekTo(final long msec) {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before seekTo.");
        // The manager seeks by TimeSpan, so the millisecond position is converted first. For
        // example, 90000 becomes a 90-second absolute target.
        mAdEnabledPlaybackManager.seekTo(TimeSpan.fromMilliseconds(msec));
    }

    @Override
    public void start() {
        Preconditions.checkState(mPlayer != null, "Initialize must be called before start.");
        // Starting playback is routed to the manager's play rather than to the primary player's
        // start.
        mAdEnabledPlaybackManager.play();
    }
}
