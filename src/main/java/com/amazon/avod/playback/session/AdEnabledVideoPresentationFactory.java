/*
 * Builds ad-capable video presentations for the single mime type "video/aiv-asin" and returns null
 * for any other type. newVideoPresentation picks one of two paths from the lazily loaded
 * PlayerLifecycleConfig and the VideoOptions. The DAG path wires a playback session, an
 * AmazonVideoPlayer, a shared ad context, a state machine and an ad-enabled player into a
 * session-package MultiPlayerVideoPresentation. The deprecated PLSM path builds a single-player
 * presentation and wraps it in the ads-package MultiPlayerVideoPresentation only when the offer
 * type allows ads. Collaborators are injected once and reused across calls, while ad players,
 * state machines and sessions are obtained anew for each presentation.
 */
package com.amazon.avod.playback.session;

import android.content.Context;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.AdEnabledPlaybackSharedContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.SinglePlayerVideoPresentation;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactoryBase;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.smoothstream.SmoothStreamingVideoPlayer;
import com.amazon.avod.qahooks.VerificationLogger;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * An AdEnabledVideoPresentation factory that can create AdEnabledVideoPresentation
 * instances for supported media types.
 */
@Singleton
public class AdEnabledVideoPresentationFactory extends VideoPresentationFactoryBase {
    /**
     * Supplies the PlaybackSession each presentation is built around; the DAG path passes true to
     * it and the PLSM path passes false.
     */
    private final PlaybackSessionFactory mPlaybackSessionFactory;
    private final AmazonVideoPlayerFactory mAmazonVideoPlayerFactory;
    /**
     * Creates both the DAG-based and the PLSM-based ad state machines, depending on which path
     * newVideoPresentation chooses.
     */
    private final AdEnabledPlaybackStateMachineFactory mAdEnabledPlaybackStateMachineFactory;
    private final DiagnosticsOverlayToggler mDiagnosticsToggler;
    /**
     * Shared ads settings: the DAG path hands them to the shared context, and the PLSM path reads
     * the blacklisted ad types from them.
     */
    private final AdsConfig mAdsConfig;
    private final Context mContext;
    private final AdUriProxy mAdUriProxy;
    private final ExecutorService mExecutor;
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    /**
     * Still used on both paths; get() is called once per presentation, so each presentation
     * receives whatever instance this provider returns at that moment.
     */
    @Deprecated
    private final Provider<AdEnabledVideoPlayer> mAdEnabledVideoPlayerProvider;
    private final Provider<AdPlanFactory> mAdPlanFactoryProvider;
    private final Provider<VolumeManager> mVolumeManagerProvider;
    /**
     * Builds the inner single-player presentation for the PLSM path and is replaceable through the
     * test constructor.
     */
    private final SinglePlayerVideoPresentationFactory mSinglePlayerVideoPresentationFactory;
    /**
     * Not final because it may start null and is filled on first use by getPlayerLifecycleConfig.
     */
    private PlayerLifecycleConfig mPlayerLifecycleConfig;

    /**
     * Create an instance of {@link com.amazon.avod.playback.session.AdEnabledVideoPresentationFactory}.
     *
     * @param playbackSessionFactory {@link PlaybackSessionFactory} for creating {@link PlaybackSession} instances
     * @param amazonVideoPlayerFactory {@link AmazonVideoPlayerFactory} for creating {@link AmazonVideoPlayer} instances
     * @param adEnabledVideoPlayerProvider {@link Provider} for dependency injection
     * @param adPlanFactoryProvider {@link Provider} for dependency injection
     */
    @Inject
    public AdEnabledVideoPresentationFactory(@Nonnull final PlaybackSessionFactory playbackSessionFactory,
                                             @Nonnull final AmazonVideoPlayerFactory amazonVideoPlayerFactory,
                                             @Deprecated @Nonnull final Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider,
                                             @Nonnull final Provider<AdPlanFactory> adPlanFactoryProvider,
                                             @Nonnull final Provider<VolumeManager> volumeManagerProvider,
                                             @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                                             @Nonnull final ExecutorService executor,
                                             @Nonnull final AdUriProxy adUriProxy,
                                             @Nonnull final Context context)
    {
        // Injection entry point: fills the extra collaborators with the AdsConfig singleton and
        // fresh toggler and factory objects, and passes null for the lifecycle config so it is
        // looked up lazily on first use instead of at construction.
        this(playbackSessionFactory,
            amazonVideoPlayerFactory,
            adEnabledVideoPlayerProvider,
            adPlanFactoryProvider,
            volumeManagerProvider,
            advertisingIdCollector,
            executor,
            adUriProxy,
            context,
            AdsConfig.getInstance(),
            new DiagnosticsOverlayToggler(),
            new AdEnabledPlaybackStateMachineFactory(),
            new SinglePlayerVideoPresentationFactory(),
            null);
    }

    /**
     * Lets tests supply every collaborator. All arguments except playerLifecycleConfig are
     * checked, so a null among them fails here with a NullPointerException rather than later
     * during playback.
     */
    @VisibleForTesting
    AdEnabledVideoPresentationFactory(@Nonnull final PlaybackSessionFactory playbackSessionFactory,
                                      @Nonnull final AmazonVideoPlayerFactory amazonVideoPlayerFactory,
                                      @Deprecated @Nonnull final Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider,
                                      @Nonnull final Provider<AdPlanFactory> adPlanFactoryProvider,
                                      @Nonnull final Provider<VolumeManager> volumeManagerProvider,
                                      @Nonnull final AdvertisingIdCollector advertisingIdCollector,
                                      @Nonnull final ExecutorService executor,
                                      @Nonnull final AdUriProxy adUriProxy,
                                      @Nonnull final Context context,
                                      @Nonnull final AdsConfig adsConfig,
                                      @Nonnull final DiagnosticsOverlayToggler diagnosticsOverlayToggler,
                                      @Nonnull final AdEnabledPlaybackStateMachineFactory adEnabledPlaybackStateMachineFactory,
                                      @Nonnull final SinglePlayerVideoPresentationFactory singlePlayerVideoPresentationFactory,
                                      @Nullable final PlayerLifecycleConfig playerLifecycleConfig)
    {
        // The single mime type accepted; supportsMimeType, called in newVideoPresentation and
        // newPLSMBasedVideoPresentation, is checked against this list.
        super(Lists.newArrayList("video/aiv-asin"));
        mPlaybackSessionFactory = Preconditions.checkNotNull(playbackSessionFactory, "playbackSessionFactory");
        mAmazonVideoPlayerFactory = Preconditions.checkNotNull(amazonVideoPlayerFactory, "amazonVideoPlayerFactory");
        mAdEnabledVideoPlayerProvider = Preconditions.checkNotNull(adEnabledVideoPlayerProvider, "adEnabledVideoPlayerProvider");
        mAdPlanFactoryProvider = Preconditions.checkNotNull(adPlanFactoryProvider, "adPlanFactoryProvider");
        mVolumeManagerProvider = Preconditions.checkNotNull(volumeManagerProvider, "volumeManagerProvider");
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollectorProvider");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mAdUriProxy = Preconditions.checkNotNull(adUriProxy, "adUriProxy");
        mContext = Preconditions.checkNotNull(context, "context");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        mDiagnosticsToggler = Preconditions.checkNotNull(diagnosticsOverlayToggler, "diagnosticsOverlayToggler");
        mAdEnabledPlaybackStateMachineFactory = Preconditions.checkNotNull(adEnabledPlaybackStateMachineFactory, "adEnabledPlaybackStateMachineFactory");
        mSinglePlayerVideoPresentationFactory = Preconditions.checkNotNull(singlePlayerVideoPresentationFactory, "singlePlayerVideoPresentationFactory");
        // Left unchecked on purpose: null is allowed and means the singleton is fetched later by
        // getPlayerLifecycleConfig.
        mPlayerLifecycleConfig = playerLifecycleConfig;
    }

    /**
     * Returns the injected config if one was given; otherwise the first call stores
     * PlayerLifecycleConfig.getInstance() and later calls reuse that stored instance.
     */
    private PlayerLifecycleConfig getPlayerLifecycleConfig()
    {
        // Lazy initialization
        if (mPlayerLifecycleConfig == null)
        {
            mPlayerLifecycleConfig = PlayerLifecycleConfig.getInstance();
        }
        return mPlayerLifecycleConfig;
    }

    /**
     * Builds the DAG-based presentation. Despite the annotation, every branch here returns a new
     * object, never null.
     */
    @Nullable
    private VideoPresentation newDAGBasedVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
                                                    @Nullable final File responseTrace,
                                                    @Nonnull final VideoOptions videoOptions)
    {

        // The flag passed here is true, while the PLSM path passes false for the same parameter.
        final PlaybackSession session = mPlaybackSessionFactory.newPlaybackSession(true, videoOptions);
        final PlaybackSessionResources playbackSessionResources = session.getResources();
        final PlaybackSessionContext playbackSessionContext = session.getContext();

        final AmazonVideoPlayer player =
            mAmazonVideoPlayerFactory.newAmazonVideoPlayer(session, videoSpecification);

        // Gathers the collaborators the ad state machine needs into one context. A new
        // AdTransitioner is made for each presentation from the shared context and executor.
        final AdPlaybackStateMachineContext adEnabledPlaybackSharedContext =
            new AdEnabledPlaybackSharedContext(mAdUriProxy,
                new AdTransitioner(mContext, mExecutor),
                player,
                player.getDiagnosticController(),
                videoSpecification,
                playbackSessionResources.getEventReporter(),
                playbackSessionContext,
                mAdsConfig);

        // Obtained before the state machine because the factory call below needs it as an
        // argument.
        final AdEnabledVideoPlayer adEnabledVideoPlayer = mAdEnabledVideoPlayerProvider.get();

        // The state machine receives the shared context and the ad player, but neither of them can
        // hold the state machine yet because it did not exist when they were made.
        final AdPlaybackStateMachine adEnabledPlaybackManager =
            mAdEnabledPlaybackStateMachineFactory.newDAGBasedAdEnabledStateMachine(adEnabledPlaybackSharedContext,
                                                                         mVolumeManagerProvider.get(),
                                                                         mAdvertisingIdCollector,
                                                                         mDiagnosticsToggler,
                                                                         session,
                                                                         adEnabledVideoPlayer);

        // Registers the state machine on the session context so code holding only the session can
        // reach it.
        session.getContext().setAdEnabledPlaybackManager(adEnabledPlaybackManager);

        // Two-step wiring: the ad player and the shared context are initialized only now that the
        // state machine exists, which breaks the construction cycle among the three objects.
        adEnabledVideoPlayer.initialize(player, adEnabledPlaybackManager);
        adEnabledPlaybackSharedContext.initialize(adEnabledPlaybackManager, adEnabledVideoPlayer);

        // This unqualified name resolves to the class in this package, not the ads-package wrapper
        // used by the PLSM path.
        return new MultiPlayerVideoPresentation(
                                                    session, videoSpecification,
                                                    player,
                                                    player.getEventReporter(),
                                                    player.getDiagnosticController(),
                                                    session.getResources().getVideoPlayerLifecyleEventHandler(),
                                                    new VerificationLogger(),
                                                    responseTrace,
                                                    adEnabledVideoPlayer,
                                                    adEnabledPlaybackManager,
                                                    videoOptions);
    }

    /**
     * Creates an instance of Ad-enabled Presentation based on PLSM state machine
     */
    @Deprecated
    @Nullable
    private VideoPresentation newPLSMBasedVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
                                                            @Nullable final File responseTrace,
                                                            @Nonnull final VideoOptions videoOptions) {
        // Repeats the caller's checks, so a direct call with null fails immediately with the
        // argument name.
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        Preconditions.checkNotNull(videoOptions, "videoOptions");

        VideoPresentation videoPresentation;
        // Returns null for unsupported types; when reached through newVideoPresentation the type
        // has already passed this check.
        if (supportsMimeType(videoSpecification.getMimeType())) {
            final PlaybackSession session = mPlaybackSessionFactory.newPlaybackSession(false, videoOptions);

            final SmoothStreamingVideoPlayer player =
                mAmazonVideoPlayerFactory.newSmoothStreamingVideoPlayer(session, videoSpecification);

            // The plain single-player presentation is built first; it is returned unchanged when
            // ads are not enabled and becomes the inner presentation of the wrapper otherwise.
            videoPresentation =
                mSinglePlayerVideoPresentationFactory.newSinglePlayerVideoPresentation(
                    videoSpecification,
                    player,
                    player.getEventReporter(),
                    player.getDiagnosticController(),
                    newLifecycleEventHandler(),
                    videoOptions.getUserWatchSessionId(),
                    responseTrace,
                    new VerificationLogger());

            // Ads are added only for a known offer type that is not blacklisted. For example, a
            // null offer type, or one found in the blacklist set, skips to the log line and
            // returns the single-player presentation.
            final String offerType = videoOptions.getOfferType();
            final Set<String> blackListAdTypes = mAdsConfig.getBlackListAdTypes();

            if (offerType != null && !blackListAdTypes.contains(offerType)) {
                final AdEnabledVideoPlayer adEnabledVideoPlayer = mAdEnabledVideoPlayerProvider.get();
                // The state machine gets the inner presentation and the offer type, so it is built
                // before the wrapper replaces videoPresentation.
                final AdPlaybackStateMachine adEnabledPlaybackStateMachine =
                    mAdEnabledPlaybackStateMachineFactory.newPLSMBasedAdEnabledStateMachine(
                                                                                            mExecutor,
                                                                                            mAdPlanFactoryProvider.get(),
                                                                                            mAdUriProxy,
                                                                                            mVolumeManagerProvider.get(),
                                                                                            mAdvertisingIdCollector,
                                                                                            mDiagnosticsToggler,
                                                                                            mContext,
                                                                                            videoPresentation,
                                                                                            offerType,
                                                                                            adEnabledVideoPlayer,
                                                                                            session);

                // Fully qualified because a class in this package has the same simple name. The
                // wrapper replaces videoPresentation, so the ad wrapper is what the caller
                // receives.
                videoPresentation = new com.amazon.avod.media.ads.internal.MultiPlayerVideoPresentation(videoPresentation,
                                                                adEnabledVideoPlayer,
                                                                adEnabledPlaybackStateMachine,
                                                                offerType,
                                                                session.getResources().getTimelineMonitor());

                // The ad player is tied to the smooth-streaming player and the state machine only
                // after the wrapper exists.
                adEnabledVideoPlayer.initialize(player, adEnabledPlaybackStateMachine);
            } else {
                // Logs both the offer type and the blacklist so the reason for skipping ads can be
                // seen.
                DLog.logf("Not creating AdEnabledVideoPresentation: offerType: %s, blackList: %s", offerType, blackListAdTypes);
            }
        } else {
            videoPresentation = null;
        }

        return videoPresentation;
    }

    /**
     * Entry point for callers. It returns null for unsupported mime types; otherwise it delegates
     * to the DAG or PLSM builder.
     */
    @Override
    @Nullable
    public VideoPresentation newVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
                                                  @Nullable final File responseTrace,
                                                  @Nonnull final VideoOptions videoOptions)
    {
        // Checked up front so a null argument fails here rather than inside a builder.
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        Preconditions.checkNotNull(videoOptions, "videoOptions");

        final @Nullable VideoPresentation videoPresentation;

        // Unsupported types short-circuit to null before the lifecycle config is even loaded.
        if(!supportsMimeType(videoSpecification.getMimeType())) {
            // Video presentation for this media type is not supported
            videoPresentation = null;

        }else if (!getPlayerLifecycleConfig().isDAGBasedPlaybackEnabled() && !videoOptions.isAmazonAndroidVideoPlayer()) {
            // The PLSM path is taken only when DAG playback is disabled and the options do not
            // select the Amazon Android video player. For example, DAG off with that option false
            // goes here; DAG off with the option true, or DAG on, goes to the DAG path.
            videoPresentation = newPLSMBasedVideoPresentation(videoSpecification, responseTrace, videoOptions);

        }else {
            // Also reached when DAG playback is disabled but the Amazon Android video player is
            // requested, so that player always gets the DAG path.
            videoPresentation = newDAGBasedVideoPresentation(videoSpecification, responseTrace, videoOptions);
        }

        return videoPresentation;
    }

    /**
     * Creates single player video presentations.
     */
    @Deprecated
    protected static class SinglePlayerVideoPresentationFactory {
        /**
         * Creates a {@link SinglePlayerVideoPresentation} from the given components.
         */
        @Deprecated
        @Nonnull
        protected VideoPresentation newSinglePlayerVideoPresentation(
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final VideoPlayer videoPlayer,
            @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
            @Nonnull final DiagnosticsController diagnosticsController,
            @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
            @Nonnull final String userWatchSessionId,
            @Nullable final File responseTrace,
            @Nonnull final VerificationLogger verificationLogger)
        {
            // Checks each required argument before constructing; only responseTrace may be null,
            // so a missing one fails here with its name instead of inside
            // SinglePlayerVideoPresentation.
            return new SinglePlayerVideoPresentation(
                Preconditions.checkNotNull(videoSpecification, "videoSpecification"),
                Preconditions.checkNotNull(videoPlayer, "videoPlayer"),
                Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter"),
                Preconditions.checkNotNull(diagnosticsController, "diagnosticsController"),
                Preconditions.checkNotNull(videoPlayerLifecyleEventHandler, "videoPlayerLifecyleEventHandler"),
                Preconditions.checkNotNull(userWatchSessionId, "userWatchSessionId"),
                responseTrace,
                Preconditions.checkNotNull(verificationLogger, "verificationLogger"));
        }
    }
}
