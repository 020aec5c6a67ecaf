package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.drm.DrmDecryptionContextFactory;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporterInterface;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusPlaybackReporterInterface;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Factory that delegates to the {@link RendererSchemeController} to provide a {@link RendererScheme}
 * in order to create {@link VideoPlaybackEngine}s.
 */
public class VideoPlaybackEngineFactory {
    @Nonnull private final MediaProfiler mProfiler;
    @Nonnull private final BaseDrmSystem mDrmSystem;
    @Nonnull private final PlaybackConfig mPlaybackConfig;
    @Nonnull private final PlaybackEventTransport mEventTransport;
    @Nonnull private final DrmDecryptionContextFactory mDecryptContextFactory;
    @Nonnull private final RendererSchemeController mRendererSchemeController;

    /**
     * Constructor for {@link VideoPlaybackEngineFactory}.
     *
     * @param profiler Profiler used during playback.
     * @param drmSystem System used to wire up decryption logic.
     * @param eventTransport Event bus used to post playback events.
     * @param rendererSchemeController Factory for {@link RendererScheme}.
     */
    public VideoPlaybackEngineFactory(@Nonnull final MediaProfiler profiler,
                                      @Nonnull final BaseDrmSystem drmSystem,
                                      @Nonnull final PlaybackEventTransport eventTransport,
                                      @Nonnull final RendererSchemeController rendererSchemeController)
    {
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        // Every engine built by this factory shares the same config singleton; it is not passed
        // in, so it cannot be swapped per factory.
        mPlaybackConfig = PlaybackConfig.INSTANCE;
        mEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        // Built from the already null-checked DRM system. One decryption context factory is shared
        // by all engines this factory creates.
        mDecryptContextFactory = new DrmDecryptionContextFactory(mDrmSystem);
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
    }

    /**
     * Returns a {@link VideoPlaybackEngine} instantiated with the {@link RendererScheme} used
     * by the provided {@link RendererSchemeType} and {@link DrmScheme}.
     *
     * @param rendererSchemeType Type of renderer scheme to be created.
     * @param drmScheme DRM scheme used during playback.
     * @param playbackReporter Playback event reporter.
     * @param interactionReporter Interaction event reporter.
     * @return The constructed {@link VideoPlaybackEngine}.
     * @throws PlaybackException If no such {@link RendererScheme} exists for the provided parameters.
     */
    public VideoPlaybackEngine createVideoPlaybackEngine(@Nonnull final RendererSchemeType rendererSchemeType,
                                                         @Nonnull final DrmScheme drmScheme,
                                                         @Nonnull final AloysiusPlaybackReporterInterface playbackReporter,
                                                         @Nonnull final AloysiusInteractionReporterInterface interactionReporter)
        throws PlaybackException
    {
        // The two reporters are not null-checked here and are passed to the engine as given.
        Preconditions.checkNotNull(rendererSchemeType, "rendererSchemeType");
        Preconditions.checkNotNull(drmScheme, "drmScheme");

        // The scheme is looked up before any renderer or engine is built, so a failed lookup
        // leaves nothing half-constructed.
        final RendererScheme rendererScheme = mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme);

        // A renderer is requested from the scheme on every call, so each engine gets its own
        // createRenderer() result. The scheme is also passed to the engine alongside it.
        return new VideoPlaybackEngine(mEventTransport,
                                       mDecryptContextFactory,
                                       mPlaybackConfig,
                                       rendererScheme.createRenderer(),
                                       mProfiler,
                                       rendererScheme,
                                       playbackReporter,
                                       interactionReporter);
    }
}
