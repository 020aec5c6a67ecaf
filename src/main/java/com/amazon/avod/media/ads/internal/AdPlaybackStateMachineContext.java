package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdBreakBufferContext;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.ads.internal.state.UserLaunchedPlaybackListener;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPlayerProxy;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides references to objects which can be accessed by all states.
 * The data members of this instance may be modified from the OCCP during initialization of the
 * state machine, but after that point they should only be modified by the state running on the
 * OCCP.
 */
public abstract class AdPlaybackStateMachineContext {
    /**
     * The constructor rejects null for every final reference below, so these never change after
     * construction and are never null.
     */
    @Nonnull
    private final AdUriProxy mUriProxy;
    @Nonnull
    private final AdTransitioner mAdTransitioner;
    @Nonnull
    private final VideoSpecification mVideoSpecification;

    /**
     * This VideoPlayer is unowned, and may only be set by the OCCP
     * of the state machine in which this object is used.
     */
    @Nonnull
    private final VideoPlayer mPrimaryVideoPlayer;

    /**
     * This VideoPlayerProxy is exposed to the Ad Plugin and may safely be accessed from any
     * thread.  In general, though, unless you know what you're doing, you should use
     * mPrimaryVideoPlayer instead.
     */
    @Nonnull
    private VideoPlayerProxy mVideoPlayerProxy;
    @Nonnull
    private final DiagnosticsController mPrimaryDiagnosticsController;

    /**
     * The state machine which controls this ad playback and which this instance
     * of context is attached to.  The OCCP thread has the authority to modify this at any time.
     * Other threads should only read this to affect processing of ad playback.
     */
    @Nonnull
    private AdPlaybackStateMachine mStateMachine;

    // These are set lazily from within the OCCP to manage the state of the ad break that is most
    // relevant to the ad that is currently playing.
    private AdBreak mCurrentBreak;
    /**
     * Change mCurrentBreak and mCurrentAdClip only through their setters. The setters fire end and
     * begin callbacks on the listener, and assigning the fields directly would skip them.
     */
    private AdManagerBasedAdClip mCurrentAdClip;
    /**
     * null means to use the default behavior for rendering settings, while a non-null value means
     * to use these settings.
     */
    private VideoRenderingSettings mRenderingSettings;
    /**
     * Whenever an ad clip is current, these take precedence over mRenderingSettings. Null here
     * falls back to mRenderingSettings.
     */
    private VideoRenderingSettings mAdEnabledRenderingSettings;

    // These are set lazily from the OCCP and can be referenced from any thread.
    private final Collection<AdPlanUpdateListener> mAdPlanUpdateListeners = new CopyOnWriteArraySet<>();
    /**
     * This starts as the no-op listener, but setListener can store null. Read it through
     * getListener, which substitutes the no-op listener.
     */
    private AdEnabledVideoEventListener mEventListener = NoopAdEnabledVideoEventListener.INSTANCE;

    private boolean mIsPrimaryContentComplete = false;
    private boolean mIsPrimaryContentStarted = false;
    @Nonnull private final AdBreakBufferContext mAdBreakBufferContext;
    /**
     * hidePrimaryContent saves the zoom level here for showPrimaryContent to restore. It stays
     * null until content is first hidden, and showing content does not clear it.
     */
    private PlaybackZoomLevel mPrimaryContentZoomLevel = null;

    /**
     * Construct a new instance of AdPlaybackStateMachineContext.  All of the parameters must be
     * non-null.
     *
     * @param uriProxy The shared UriProxy which can be used by states in this machine.
     * @param adTransitioner The AdTransitioner which can be used by states in this machine.
     * @param primaryVideoPlayer The primary video player.
     * @param primaryDiagnosticsController The primary diagnostics controller.
     * @param videoSpecification The video specification for this object.
     * @param adBreakBufferContext ad break buffer context
     */
    public AdPlaybackStateMachineContext(
            @Nonnull final AdUriProxy uriProxy,
            @Nonnull final AdTransitioner adTransitioner,
            @Nonnull final VideoPlayer primaryVideoPlayer,
            @Nonnull final DiagnosticsController primaryDiagnosticsController,
            @Nonnull final VideoSpecification videoSpecification,
            @Nonnull final AdBreakBufferContext adBreakBufferContext) {
        // Each check throws NullPointerException carrying the parameter name, so a context with a
        // missing dependency is never built.
        mUriProxy = Preconditions.checkNotNull(uriProxy, "uriProxy");
        mAdTransitioner = Preconditions.checkNotNull(adTransitioner, "adTransitioner");
        mPrimaryVideoPlayer = Preconditions.checkNotNull(primaryVideoPlayer, "primaryVideoPlayer");
        mPrimaryDiagnosticsController = Preconditions.checkNotNull(primaryDiagnosticsController,
                "primaryDiagnosticsController");
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mAdBreakBufferContext = Preconditions.checkNotNull(adBreakBufferContext, "adBreakBufferContext");
    }

    @Nonnull
    public abstract AdPlan getPlan();

    @Deprecated
    @Nonnull
    public abstract PlaybackDataSource getPrimaryPresentationPlaybackStatus();

    @Deprecated
    public abstract boolean hasUserLaunchedPlayback();

    @Deprecated
    public abstract void removeUserLaunchedPlaybackEventListener();

    @Deprecated
    public abstract void setUserLaunchedPlaybackEventListener(
            UserLaunchedPlaybackListener listener);

    @Deprecated
    public abstract void setPrimaryPresentationPlaybackStatus(@Nonnull PlaybackDataSource playbackStatus);

    @Deprecated
    public abstract void notifyUserLaunchedPlayback();

    @Deprecated
    public abstract void updatePlan(@Nonnull AdPlan plan);

    @Nonnull
    public abstract AdsConfig getAdsConfig();

    @Nonnull
    public abstract PlaybackEventReporter getPrimaryEventReporter();

    @Nonnull
    public abstract ExecutorService getSharedExecutorService();

    @Deprecated
    @Nonnull
    public abstract VideoPlayerLifecyleEventHandler getPresentationEventListener();

    @Nonnull
    public abstract String getOfferType();

    /**
     * Get the playback session context associated with this state machine.
     */
    @Nonnull
    public abstract PlaybackSessionContext getPlaybackSessionContext();

    /**
     * Only pre-rolls are ever stored persistently. For other positions the plan and config are not
     * consulted. Which config flag applies depends on whether the plan reports isDraper.
     */
    public boolean shouldStoreInPersistentCache(final AdPositionType adPositionType) {
        return adPositionType == AdPositionType.PRE_ROLL && (getPlan().isDraper() ?
                    getAdsConfig().isPersistentCacheForDraperPreRollsEnabled()
                    : getAdsConfig().isPersistentCacheForAvodPreRollsEnabled());
    }

    /**
     * Initialize the context with the state machine and video player proxy.
     * This should be called before any other method is called.
     *
     * @param stateMachine state machine instance this context is bound to.
     * @param videoPlayerProxy video player proxy which can be shared with the ad plugin.
     */
    public void initialize(
            @Nonnull final AdPlaybackStateMachine stateMachine,
            @Nonnull final VideoPlayerProxy videoPlayerProxy) {
        // Until this runs, getStateMachine and getVideoPlayerProxy return null. A second call
        // replaces both references.
        mStateMachine = Preconditions.checkNotNull(stateMachine, "stateMachine");
        mVideoPlayerProxy = Preconditions.checkNotNull(videoPlayerProxy, "videoPlayerProxy");
    }

    /**
     * @param listener the {@link AdEnabledVideoEventListener} to notify with events relating ad plugin processing.
     */
    public void setListener(@Nullable final AdEnabledVideoEventListener listener) {
        mEventListener = listener;
    }

    /**
     * @return The listener that this context will use to notify of ad events.  Will return a
     * non-null listener.
     */
    @Nonnull
    public AdEnabledVideoEventListener getListener() {
        // setListener accepts null, so the fallback is applied on every read.
        return mEventListener != null ? mEventListener : NoopAdEnabledVideoEventListener.INSTANCE;
    }

    /**
     * Sets the current ad clip which should be acted upon at the current state machine state.
     * If a non-null value is provided to this method a corresponding call should be made to clear
     * this clip.
     * This sould only be called on the OCCP thread.
     *
     * @param clip {@link AdManagerBasedAdClip} to be set as current
     */
    public void setCurrentAdClip(@Nullable final AdManagerBasedAdClip clip) {
        // The previous clip is ended before the new one begins, so listeners never see two clips
        // open at once. Passing the same clip again ends it and begins it again. Passing null only
        // ends the current clip.
        if (mCurrentAdClip != null) {
            getListener().onEndAdClip(mCurrentAdClip);
        }

        mCurrentAdClip = clip;

        if (mCurrentAdClip != null) {
            getListener().onBeginAdClip(mCurrentAdClip);
        }
    }

    @Nullable
    public AdManagerBasedAdClip getCurrentAdClip() {
        return mCurrentAdClip;
    }

    /**
     * Sets the current ad break which should be acted upon at the current state machine state.
     * If a non-null value is provided to this method a corresponding call should be made to clear
     * this break.
     * This sould only be called on the OCCP thread or by a synchronous listener of a method called
     * from the OCCP thread. In particular, this method should not be called from within an
     * asynchronous Future or similar construct.
     *
     *@param adBreak {@link AdBreak} to be set as current
     */
    public void setCurrentAdBreak(@Nullable final AdBreak adBreak) {
        // This uses the same order as setCurrentAdClip: end the old break, then begin the new one.
        // Null only ends the current break.
        if (mCurrentBreak != null) {
            getListener().onEndAdBreak(mCurrentBreak);
        }

        mCurrentBreak = adBreak;

        if (mCurrentBreak != null) {
            getListener().onBeginAdBreak(mCurrentBreak);
        }
    }

    @Nullable
    public AdBreak getCurrentAdBreak() {
        return mCurrentBreak;
    }

    /**
     * Set the rendering settings.  Passing null for this value will result in the default rendering
     * settings being applied to the presentations.  Otherwise, the provdied video rendering
     * settings will be directly applied.
     *
     * @param videoRenderingSettings {@link VideoRenderingSettings} object to use while playing
     *                                                            content. May be set to null to
     *                                                            clear ad plugin override.
     */
    public void setRenderingSettings(@Nullable final VideoRenderingSettings videoRenderingSettings) {
        // The value is always stored, even with no clip playing, so setAdEnabledRenderingSettings
        // can fall back to it later.
        mRenderingSettings = videoRenderingSettings;

        // Don't apply the rendering settings unless non-ad rendering settings are active.
        if (mCurrentAdClip != null && mAdEnabledRenderingSettings == null) {
            // If the current clip's presentation is null, this throws NullPointerException.
            Preconditions.checkNotNull(mCurrentAdClip.getPresentation(), "presentation")
                    .setRenderingSettings(mRenderingSettings);
        }
    }

    /**
     * Set the rendering settings which will be applied whenever there is an active ad.
     * If ads are playing, then these settings will be immediately applied.
     *
     * @param videoRenderingSettings {@link VideoRenderingSettings} object to use while playing
     *                                                            ads.
     */
    public void setAdEnabledRenderingSettings(
            @Nullable final VideoRenderingSettings videoRenderingSettings) {
        // This is stored even when no ad is playing. It only reaches a presentation when this
        // setter is called while a clip is current.
        mAdEnabledRenderingSettings = videoRenderingSettings;

        if (mCurrentAdClip != null) {
            // Fall back to the regular rendering settings when the ad-specific ones are cleared.
            Preconditions.checkNotNull(mCurrentAdClip.getPresentation(), "presentation")
                    .setRenderingSettings(mAdEnabledRenderingSettings != null
                            ? mAdEnabledRenderingSettings : mRenderingSettings);
        }
    }

    @Nullable
    public VideoRenderingSettings getRenderingSettings() {
        return mRenderingSettings;
    }

    @Nullable
    public VideoRenderingSettings getAdEnabledRenderingSettings() {
        return mAdEnabledRenderingSettings;
    }

    /**
     * Add an AdPlanUpdateListener which will be notified whenever the plan for this customer
     * changes.  If a non-empty plan is already present, the listener is notified of it at once.
     *
     * @param listener the {@link AdPlanUpdateListener} to be added
     * @return true if the listener was successfully added, false if this listener was already
     *         registered.
     */
    public boolean addAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        final boolean result;
        // CopyOnWriteArraySet lets listeners be added, removed and iterated from any thread. A
        // duplicate add returns false and gets no replay of the current plan.
        if (mAdPlanUpdateListeners.add(listener)) {
            // This is an identity check against the shared empty plan. A newly added listener
            // hears about a real plan at once, on the calling thread, instead of waiting for the
            // next update.
            if (getPlan() != EmptyAdPlan.INSTANCE) {
                listener.onPlanUpdated(getPlan());
            }
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Remove a previously added AdPlanUpdateListeners.  This listener will no longer be notified
     * when the state machine updates its plan.
     *
     * @param listener the {@link AdPlanUpdateListener} to be removed
     * @return true if the listener was successfully removed, false if this listener was not
     *         registered.
     */
    public boolean removeAdPlanUpdateListener(final AdPlanUpdateListener listener) {
        return mAdPlanUpdateListeners.remove(listener);
    }

    /**
     * @return The shared AdUriProxy instance.
     */
    public AdUriProxy getUriProxy() {
        return mUriProxy;
    }

    /**
     * @return The shared AdTransitioner for the MediaPlayer instance which owns this state
     * machine.  This instance can be used to render animations in front of the video.
     */
    @Nonnull
    public AdTransitioner getAdTransitioner() {
        return mAdTransitioner;
    }

    /**
     * @return the DiagnosticsController for the PrimaryPlayer.
     */
    @Nonnull
    public DiagnosticsController getPrimaryDiagnosticsController() {
        return mPrimaryDiagnosticsController;
    }

    @Nonnull
    public AdPlaybackStateMachine getStateMachine() {
        return mStateMachine;
    }

    public void setPrimaryContentComplete(final boolean isPrimaryContentComplete) {
        mIsPrimaryContentComplete = isPrimaryContentComplete;
    }

    public boolean isPrimaryContentComplete() {
        return mIsPrimaryContentComplete;
    }

    public void setPrimaryContentStarted(final boolean isPrimaryContentStarted) {
        mIsPrimaryContentStarted = isPrimaryContentStarted;
    }

    public boolean isPrimaryContentStarted() {
        return mIsPrimaryContentStarted;
    }

    /**
     * @return {@link VideoSpecification} for this state machine context provided at construction
     */
    @Nonnull
    public VideoSpecification getVideoSpecification() {
        return mVideoSpecification;
    }

    /**
     * @return {@link AdBreakBufferContext} for this state machine context.
     */
    public AdBreakBufferContext getAdBreakBufferContext() {
        return mAdBreakBufferContext;
    }

    /**
     * @return the {@link VideoPlayer} used by the primary content being played back.
     */
    @Nonnull
    public VideoPlayer getPrimaryPlayer() {
        return mPrimaryVideoPlayer;
    }

    /**
     * @return the {@link VideoPlayer} to be used by another party (i.e. the ad plugin but could
     * also be a state inside this machine) to control playback of a stream.  This VideoPlayer
     * will proxy the actual player instance underlying it.
     */
    @Nonnull
    public VideoPlayer getVideoPlayerProxy() {
        return mVideoPlayerProxy;
    }

    /**
     * @return true if the currently active ad break is a pre-roll, false otherwise.
     */
    public boolean isPrerollPlaying() {
        // Returns false when no break is current.
        final AdBreak adBreak = getCurrentAdBreak();
        return adBreak != null && (adBreak.getAdPositionType() == AdPositionType.PRE_ROLL);
    }

    /**
     * API to Hide the primary content.
     */
    public void hidePrimaryContent() {
        final VideoPlayer primaryPlayer = getPrimaryPlayer();
        final PlaybackZoomLevel playbackZoomLevel = primaryPlayer.getPlaybackExperienceController().getZoomLevel();

        // Skipping an already invisible player keeps a second hide from overwriting the saved
        // level with INVISIBLE.
        if (playbackZoomLevel != PlaybackZoomLevel.INVISIBLE) {
            mPrimaryContentZoomLevel = playbackZoomLevel;
            primaryPlayer.getPlaybackExperienceController().setZoomLevel(PlaybackZoomLevel.INVISIBLE);
        }
    }

    /**
     * API to Show the primary content if it is hidden.
     */
    public void showPrimaryContent() {
        // Does nothing if content was never hidden. The saved level is kept afterwards, so a later
        // call restores it again.
        if (mPrimaryContentZoomLevel != null) {
            getPrimaryPlayer().getPlaybackExperienceController().setZoomLevel(mPrimaryContentZoomLevel);
        }
    }
}
