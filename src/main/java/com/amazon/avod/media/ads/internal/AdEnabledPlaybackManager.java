package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;

import javax.annotation.Nonnull;

/**
 * Drives ad-enabled playback for a title. AdEnabledVideoPlayer forwards its start, pause and
 * seekTo calls here, so play, pause and seekTo act on the ad-aware timeline instead of the primary
 * player directly. seekTo takes an absolute position. initialize must run before launchPlayback.
 * getContext and getPlan never return null and reflect the current cursor. The listener add and
 * remove methods report through their result whether registration changed, so a duplicate add or
 * missing remove can be detected. shutdown takes a flag saying whether the manager should be
 * reinitialized after release.
 */
public interface AdEnabledPlaybackManager {

    /**
     * Make the AdPlayer ready for rendering ads.
     * Needs to be called before launching ad enabled playback.
     */
    void initialize();

    /**
     * Called to initiate the delivery of the AdPlan by notifying the first play of the primary content.
     */
    void launchPlayback();

    /**
     * Called to return the context
     * @return the {@link AdPlaybackStateMachineContext} corresponding to the current cursor.
     */
    @Nonnull
    AdPlaybackStateMachineContext getContext();

    /**
     * Called to register an AdEnabledVideoEventListener from the perspective of the primary video.
     * @param primaryEventListener The listener for events that may occur during AdEnabledVideoPlayback
     */
    void setAdEventListener(final AdEnabledVideoEventListener primaryEventListener);

    /**
     * Called to (re)set the primary video presentation's context settings. in that way the ads can be localized and delivered accordingly.
     * @param presentationSettings {@link VideoRenderingSettings}
     */
    void setRenderingSettings(final VideoRenderingSettings presentationSettings);

    /**
     *  Called to (re)set the primary and new presentation's context settings.
     * @param primarySettings {@link VideoRenderingSettings} per initial context.
     * @param currentSettings {@link VideoRenderingSettings} per secondary context.
     */
    void setRenderingSettings(final VideoRenderingSettings primarySettings, final VideoRenderingSettings currentSettings);

    /**
     * @return the {@link AdPlan} corresponding to the current cursor.
     */
    @Nonnull
    AdPlan getPlan();

    /**
     * Registers a listener for ad plan updates.
     *
     * @return whether the listener was added.
     */
    boolean addAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener adPlanUpdateListener);

    /**
     * Unregisters a listener for ad plan updates.
     *
     * @return whether the listener was removed.
     */
    boolean removeAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener adPlanUpdateListener);

    /**
     * @return whether the ad player is prepared (loaded) and ready to play
     */
    boolean isAdPlayerPrepared();

    /**
     * Called for controlling the playback state of the primary video.
     */
    void play();

    /**
     * Seek the video to the given absolute target position.
     * @param target desired target position
     */
    void seekTo(final TimeSpan target);

    /**
     * Called for controlling the playback state of the primary video.
     */
    void pause();

    /**
     * Skips the current ad break.
     */
    void skipCurrentAdBreak();

    /**
     * Skips the current ad clip.
     */
    void skipCurrentAdClip();

    /**
     * Called to release the player allocated on behalf of the AdEnabledPlaybackManager
     * @param reinitialize whether the manager should be reinitialized after shutdown
     */
    void shutdown(final boolean reinitialize);

    /**
     * Sets the event listener for the given presentation.
     * @param presentation the presentation to listen to
     * @param eventListener the listener for presentation events
     */
    void setPresentationEventListener(VideoPresentation presentation, VideoPresentationEventListener eventListener);
}
