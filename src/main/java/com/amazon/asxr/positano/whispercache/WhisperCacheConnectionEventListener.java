/*
 * Turns connectivity changes and WAN streaming-preference changes into the on/off switch of the
 * media system's video cache manager. Wi-Fi turns caching on and disconnecting turns it off. WAN,
 * or a preference change while on WAN, turns it on only when both the whisper cache WAN setting
 * and the WAN mobile video preference allow it. Each handler first blocks until the media system
 * has finished initializing.
 */
package com.amazon.asxr.positano.whispercache;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.connectivity.ConnectionEventListener;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.playbackclient.config.PlaybackConfig;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * When there is change in the Wan Network state that triggers a change whisper cache settings.
 * We will update the change to the cache asap. The {@link WhisperCacheListManager} should be the primary interface
 * to use when interacting with WhisperCache.
 */

public class WhisperCacheConnectionEventListener extends ConnectionEventListener implements
        PlaybackConfig.StreamingPreferenceChangeListener {
    private final MediaSystem mMediaSystem;
    private final NetworkConnectionManager mNetworkConnectionManager;
    private final WhisperCacheConfig mWhisperCacheConfig;
    private final PlaybackConfig mPlaybackConfig;

    public WhisperCacheConnectionEventListener() {
        this(
                MediaSystem.getInstance(),
                NetworkConnectionManager.getInstance(),
                WhisperCacheConfig.getInstance(),
                PlaybackConfig.getInstance()
        );
    }

    @VisibleForTesting
    WhisperCacheConnectionEventListener(
            @Nonnull final MediaSystem mediaSystem,
            @Nonnull final NetworkConnectionManager networkConnectionManager,
            @Nonnull final WhisperCacheConfig whisperCacheConfig,
            @Nonnull final PlaybackConfig playbackConfig)
    {
        mMediaSystem = Preconditions.checkNotNull(mediaSystem, "mediaSystem");
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
        mWhisperCacheConfig = Preconditions.checkNotNull(whisperCacheConfig, "whisperCacheConfig");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
    }
    private VideoCacheManager getVideoCacheManager() {
        // Waits for initialization without reacting to interrupts, so a connectivity callback that
        // arrives early still reaches a usable cache manager instead of failing.
        mMediaSystem.waitOnInitializationUninterruptibly();
        return mMediaSystem.getVideoCacheManager();
    }

    @Override
    public void onDisconnected() {
        getVideoCacheManager().setCachingIsEnabled(false);
    }

    @Override
    public void onWANStreamingPreferenceChanged() {
        // Preference changes only matter while on WAN; on Wi-Fi or when disconnected, caching
        // stays as the last connectivity callback left it.
        if (mNetworkConnectionManager.hasWANConnection()) {
            onWanConnected();
        }
    }

    @Override
    public void onWanConnected() {
        // Both flags must be true. For example, if WAN whisper caching is allowed but WAN mobile
        // video is off, the result is false and caching is disabled on this connection.
        final boolean wanAndWanMediaEnabled = mWhisperCacheConfig.shouldWhisperCacheOnWAN() && mPlaybackConfig.isWANMobileVideoEnabled();
        getVideoCacheManager().setCachingIsEnabled(wanAndWanMediaEnabled);
    }

    @Override
    public void onWifiConnected() {
        // Wi-Fi enables caching unconditionally, regardless of the whisper cache config.
        getVideoCacheManager().setCachingIsEnabled(true);
    }
}
