/*
 * Starts asynchronous preparation of the clip carried by a PrepareClipTrigger and arms a timeout
 * on it. For a clip that is not preloaded, it first restricts the primary player to content
 * already buffered. The presentation gets the ad-specific rendering settings when the context has
 * them, otherwise the general ones, and reports back to the state machine as its listener. A
 * timeout before exit, or a MediaException from the setup, fires a ClipErrorTrigger with
 * FILE_NOT_AVAILABLE; exit stops the timer.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.TimerTask;
import java.util.UUID;

/**
 * This state represents preparing an asset for playback. It is only valid to enter this state with
 * a PrepareClipTrigger.
 */
public class PreparingClipState extends AdEnabledPlaybackState {

    private static final String AD_ID_QOS_TAG = "AdId";
    private final AdEnabledPlaybackTimer mTimer;

    public PreparingClipState(final AdPlaybackStateMachineContext context, final TimeSpan prepareTimeoutInterval) {
        this(context, new AdEnabledPlaybackTimer(prepareTimeoutInterval));
    }

    @VisibleForTesting
    PreparingClipState(final AdPlaybackStateMachineContext context, final AdEnabledPlaybackTimer timer) {
        super(AdEnabledPlayerStateType.PREPARING_AD, context);
        mTimer = timer;
    }

    /**
     * {@inheritDoc}
     *
     * Calls prepareAsync on the presentation of the clip in the provided {@code prepareTrigger}, failing with a ClipErrorTrigger if the call cannot be completed.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final PrepareClipTrigger prepareTrigger =
                CastUtils.castTo(trigger, PrepareClipTrigger.class);
        // A null cast result fails with IllegalArgumentException before any player or presentation
        // work is done.
        Preconditions.checkArgument(prepareTrigger != null,
                "Only PrepareClipTrigger triggers are handled.");
        final AdManagerBasedAdClip clip = prepareTrigger.getClip();
        final VideoPresentation presentation = clip.getPresentation();

        DLog.logf("Beginning to prepare clip: %s", presentation.getSpecification());
        if (!clip.isPreloaded()) {
            getContext().getPrimaryPlayer().getPlaybackExperienceController().setRestrictPlaybackToBufferedContent(true);
        }

        try {
            final VideoRenderingSettings videoRenderingSettings = getContext().getAdEnabledRenderingSettings();
            if (videoRenderingSettings != null) {
                presentation.setRenderingSettings(videoRenderingSettings);
            } else {
                presentation.setRenderingSettings(getContext().getRenderingSettings());
            }
            // The listener is attached before prepareAsync so that preparation callbacks reach the
            // state machine.
            presentation.setListener(getContext().getStateMachine());
            presentation.prepareAsync();
            if (clip.getAdId() != null) {
                // Each preparation gets a new random UUID alongside the ad id, so repeated
                // preparations of the same ad are tagged separately.
                presentation.getReporter().appendReportingTag(AD_ID_QOS_TAG, clip.getAdId(), UUID.randomUUID().toString());
            }
            // The timer starts only after prepareAsync returns; if setup throws, no timer runs and
            // the catch block raises the error instead.
            mTimer.start(new TimerTask() {

                @Override
                public void run() {
                    String message = String.format("Ad video player preparing timed out after %s",
                            mTimer.getTimeout());
                    doTrigger(new ClipErrorTrigger(clip, AdError.FILE_NOT_AVAILABLE, message));
                }

            });
        } catch (final MediaException ex) {
            final String message = String.format("Ad presentation prepareAsync threw exception %s", ex);
            DLog.exceptionf(ex);
            doTrigger(new ClipErrorTrigger(clip, AdError.FILE_NOT_AVAILABLE, message));
        }
    }

    /**
     * {@inheritDoc}
     *
     * Cancels the timer.
     */
    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        // Stopped on every exit, whatever the trigger, so a clip that finished preparing cannot
        // later raise a timeout error.
        mTimer.stop();
    }

}
