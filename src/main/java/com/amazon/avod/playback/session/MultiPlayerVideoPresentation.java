/*
 * Presents one ad-enabled playback by coordinating a primary player, its playback session and an
 * ad playback state machine behind a single presentation interface. Preparation initializes the
 * presentation reporter, the verification logger and the state machine, then asks the primary
 * player to prepare the specification with the optional response trace. Setting rendering settings
 * is what starts playback: the settings go to diagnostics and the state machine, then to the
 * primary player, and the session is started with them. Ad plan queries, ad listeners and skip
 * requests all go to the state machine. Termination shuts the state machine down before the
 * primary player stops and notifies it afterwards.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdEnabledVideoPresentation;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.amazon.avod.util.DLog;

import java.io.File;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Ad-enabled presentation of a DAG based playback session: one primary {@link AmazonVideoPlayer} and
 * the ad-aware player in front of it. Preparing registers the reporters and prepares the primary player
 * through its session; ad plan, ad listeners, rendering and skipping go to the ad state machine.
 */
public class MultiPlayerVideoPresentation implements AdEnabledVideoPresentation {
    /**
     * Used only to start playback, after the primary player has received the same rendering
     * settings.
     */
    private final PlaybackSession mPlaybackSession;
    private final VideoSpecification mSpecification;
    private final AmazonVideoPlayer mPrimaryPlayer;
    private final VideoPresentationEventReporter mReporter;
    private final DiagnosticsController mDiagnosticsController;
    private final VideoPlayerLifecyleEventHandler mLifecycleEventHandler;
    private final VerificationLogger mVerificationLogger;
    /**
     * May be null; passed unchanged to the primary player when preparing.
     */
    @Nullable
    private final File mResponseTrace;
    /**
     * Returned by getPlayer as the player callers control; this class makes no calls on it itself.
     */
    private final AdEnabledVideoPlayer mAdPlayer;
    /**
     * Holds the ad plan and both rendering settings in its context, receives ad listeners and skip
     * requests, is initialized in prepareAsync and is shut down in terminate.
     */
    private final AdPlaybackStateMachine mPlaybackManager;
    /**
     * Supplies the offer type and the user watch session id given to the reporter when preparing.
     */
    private final VideoOptions mVideoOptions;

    public MultiPlayerVideoPresentation(@Nonnull final PlaybackSession playbackSession,
            @Nonnull final VideoSpecification specification,
            @Nonnull final AmazonVideoPlayer primaryPlayer,
            @Nonnull final VideoPresentationEventReporter reporter,
            @Nonnull final DiagnosticsController diagnosticsController,
            @Nonnull final VideoPlayerLifecyleEventHandler lifecycleEventHandler,
            @Nonnull final VerificationLogger verificationLogger,
            @Nullable final File responseTrace,
            @Nonnull final AdEnabledVideoPlayer adPlayer,
            @Nonnull final AdPlaybackStateMachine playbackManager,
            @Nonnull final VideoOptions videoOptions) {
        // Every dependency except the response trace is checked here, so a null one throws
        // NullPointerException at construction rather than on first use.
        mPlaybackSession = checkNotNull(playbackSession, "playbackSession");
        mSpecification = checkNotNull(specification, "specification");
        mPrimaryPlayer = checkNotNull(primaryPlayer, "primaryPlayer");
        mReporter = checkNotNull(reporter, "reporter");
        mDiagnosticsController = checkNotNull(diagnosticsController, "diagnosticsController");
        mLifecycleEventHandler = checkNotNull(lifecycleEventHandler, "lifecycleEventHandler");
        mVerificationLogger = checkNotNull(verificationLogger, "verificationLogger");
        mResponseTrace = responseTrace;
        mAdPlayer = checkNotNull(adPlayer, "adPlayer");
        mPlaybackManager = checkNotNull(playbackManager, "playbackManager");
        mVideoOptions = checkNotNull(videoOptions, "videoOptions");
        // The session's workflow reports prepared/started/errors through this handler, on behalf of
        // this presentation.
        mLifecycleEventHandler.setPresentation(this);
    }

    @Override
    public boolean addAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        return mPlaybackManager.addAdPlanUpdateListener(listener);
    }

    @Override
    public boolean removeAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        checkNotNull(listener, "listener");
        return mPlaybackManager.removeAdPlanUpdateListener(listener);
    }

    @Override
    public AdPlan getAdPlan() {
        // Reads the plan from the state machine's context on each call rather than keeping a copy
        // here.
        return mPlaybackManager.getContext().getPlan();
    }

    @Override
    public String getOfferType() {
        return mVideoOptions.getOfferType();
    }

    @Nonnull
    @Override
    public DiagnosticsController getDiagnosticsController() {
        return mDiagnosticsController;
    }

    /**
     * @return the ad player, so callers drive playback through the ad-aware player.
     */
    @Nonnull
    @Override
    public VideoPlayer getPlayer() {
        return mAdPlayer;
    }

    @Override
    public PlaybackEventReporter getReporter() {
        // Returns the playback-level reporter held by the presentation reporter, not the
        // presentation reporter itself.
        return mReporter.getPlaybackReporter();
    }

    @Nonnull
    @Override
    public VideoSpecification getSpecification() {
        return mSpecification;
    }

    @Override
    public void prepareAsync() throws MediaException {
        // Both reporters receive this presentation, so they are set up before the primary player
        // is asked to prepare.
        mReporter.initialize(this, mVideoOptions.getUserWatchSessionId());
        mVerificationLogger.initialize(this);
        mPlaybackManager.initialize();

        DLog.logf("Preparing ad enabled presentation for: %s", mSpecification);
        // Last, so reporters and the state machine are in place before the session posts events.
        mPrimaryPlayer.prepareAsync(mSpecification, mResponseTrace);
    }

    @Override
    public void setAdEventListener(@Nullable final AdEnabledVideoEventListener listener) {
        mPlaybackManager.setAdEventListener(listener);
    }

    @Override
    public void setListener(@Nonnull final VideoPresentationEventListener listener) {
        checkNotNull(listener, "listener");
        // Listeners are registered on the lifecycle handler, the same handler the constructor
        // bound to this presentation, so lifecycle events reach them through it.
        mLifecycleEventHandler.addConcreteListener(listener);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings primaryRenderingSettings) {
        checkNotNull(primaryRenderingSettings, "settings");
        // In both overloads diagnostics sees only the primary settings, never the ad-enabled ones.
        mDiagnosticsController.setRenderingSettings(primaryRenderingSettings);
        // The state machine holds the settings before the started session launches the pre-roll.
        mPlaybackManager.setRenderingSettings(primaryRenderingSettings);
        // Playback starts as part of setting rendering settings, so each call of either overload
        // calls start on the session.
        startPrimaryPlayer(primaryRenderingSettings);
    }

    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings primaryRenderingSettings,
            @Nonnull final VideoRenderingSettings adEnabledRenderingSettings) {
        checkNotNull(primaryRenderingSettings, "primaryRenderingSettings");
        checkNotNull(adEnabledRenderingSettings, "adEnabledRenderingSettings");
        // Unlike the one-argument form, the settings are stored on the context directly rather
        // than passed through the state machine's own setter.
        mDiagnosticsController.setRenderingSettings(primaryRenderingSettings);
        // The ad states read both from the state machine's context (its two-argument form keeps neither), before the
        // started session launches the pre-roll.
        mPlaybackManager.getContext().setRenderingSettings(primaryRenderingSettings);
        mPlaybackManager.getContext().setAdEnabledRenderingSettings(adEnabledRenderingSettings);
        startPrimaryPlayer(primaryRenderingSettings);
    }

    /**
     * The primary settings reach the primary player and its session, which renders with them.
     */
    private void startPrimaryPlayer(@Nonnull final VideoRenderingSettings primaryRenderingSettings) {
        mPrimaryPlayer.setRenderingSettings(primaryRenderingSettings);
        mPlaybackSession.start(primaryRenderingSettings);
    }

    @Override
    public void skipCurrentAdBreak() {
        // Skipping is handed to the state machine in full; this class keeps no ad break state of
        // its own.
        mPlaybackManager.skipCurrentAdBreak();
    }

    @Override
    public void skipCurrentAdClip() {
        // Same as skipCurrentAdBreak, but for the single clip now playing.
        mPlaybackManager.skipCurrentAdClip();
    }

    @Override
    public void terminate(final boolean releaseResources) {
        DLog.logf("Terminating ad enabled presentation for: %s", mSpecification);
        // The state machine shuts down first, with the same release flag as the primary player.
        mPlaybackManager.shutdown(releaseResources);
        // Passes no error, since this path is a requested stop rather than a failure.
        mPrimaryPlayer.terminate(releaseResources, null /* error */);
        // The state machine is told of termination only after the primary player has been
        // terminated.
        mPlaybackManager.onTerminated();
    }
}
