/*
 * Builds a new AdaptiveStreamingSessionProtocol for each content session from dependencies fixed
 * at construction: the fragment parser, the smooth and live streaming playback configs, the
 * default quality configuration, the event bus and the DRM scheme. Every protocol made here shares
 * these same instances. Each protocol also gets its own SampleStreamFactory, built from the shared
 * parser, event bus and DRM scheme. A protocol is bound to its session's context, accessor and
 * ready-to-watch before the caller sees it.
 */
package com.amazon.avod.content.smoothstream;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessor;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.drm.DrmScheme;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Makes the {@link PlaybackSessionProtocol} through which the player reads a content session's
 * samples: an {@link AdaptiveStreamingSessionProtocol} over the session's accessor.
 */
public class PlaybackSessionProtocolFactory {
    private final Mp4FragmentParser mMp4FragmentParser;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    private final DefaultQualityConfiguration mQualityConfiguration;
    private final ContentManagementEventBus mEventBus;
    private final DrmScheme mDrmScheme;

    public PlaybackSessionProtocolFactory(@Nonnull final Mp4FragmentParser mp4FragmentParser,
            @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
            @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
            @Nonnull final DefaultQualityConfiguration qualityConfiguration,
            @Nonnull final ContentManagementEventBus eventBus,
            @Nonnull final DrmScheme drmScheme) {
        // Every dependency is checked here, so a null argument fails at construction with the
        // argument's name instead of later, when a protocol is built from it.
        mMp4FragmentParser = Preconditions.checkNotNull(mp4FragmentParser, "mp4FragmentParser");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mLiveStreamingPlaybackConfig = Preconditions.checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        mQualityConfiguration = Preconditions.checkNotNull(qualityConfiguration, "qualityConfiguration");
        mEventBus = Preconditions.checkNotNull(eventBus, "eventBus");
        mDrmScheme = Preconditions.checkNotNull(drmScheme, "drmScheme");
    }

    /**
     * @return a new protocol, already initialized with the session's context, accessor and
     *         ready-to-watch; it is started by the player.
     */
    @Nonnull
    public PlaybackSessionProtocol newPlaybackSessionProtocol(@Nonnull final ContentSessionContext context,
            @Nonnull final ContentAccessor accessor, @Nonnull final ReadyToWatch readyToWatch) {
        // The same parser instance goes both to the protocol and to its sample stream factory. The
        // stream factory is created fresh for each protocol rather than kept in a field.
        final AdaptiveStreamingSessionProtocol protocol = new AdaptiveStreamingSessionProtocol(mMp4FragmentParser,
                new SampleStreamFactory(mMp4FragmentParser, mEventBus, mDrmScheme),
                mPlaybackConfig,
                mLiveStreamingPlaybackConfig,
                mQualityConfiguration,
                mEventBus);
        // initialize must run before the protocol is returned, so callers never hold one without
        // its session context, accessor and ready-to-watch.
        protocol.initialize(context, accessor, readyToWatch);
        return protocol;
    }
}
