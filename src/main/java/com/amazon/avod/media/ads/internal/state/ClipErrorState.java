/*
 * Handles the clip-error state. Its entry expects the ClipErrorTrigger that led here and reads the
 * failed clip and its AdError from it. The error is mapped to a VAST code for the clip, logged
 * through the primary event reporter, and passed to the ad listener. The same trigger is then
 * raised again, so that the next state takes over the failure.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.ads.api.AdInfoErrorCode;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * An ad clip failed: the error is sent to the clip's VAST error URIs, reported and told to the ad
 * event listener, then escalated to the ad break by raising the same trigger again.
 */
public class ClipErrorState extends AdEnabledPlaybackState {
    public ClipErrorState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.AD_CLIP_ERROR, context);
    }

    /**
     * Maps each of the three known AdError values to its VAST counterpart; any other value falls
     * to UNDEFINED_ERROR rather than throwing.
     */
    @Nonnull
    private static AdInfoErrorCode toVastError(@Nonnull final AdError error) {
        switch (error) {
            case FILE_NOT_AVAILABLE:
                return AdInfoErrorCode.MEDIA_FILE_NOT_FOUND;
            case EXCESSIVE_BUFFERING:
                return AdInfoErrorCode.MEDIA_FILE_URI_TIMEOUT;
            case PLAYBACK_ERROR:
                return AdInfoErrorCode.GENERAL_LINEAR_ERROR;
            default:
                return AdInfoErrorCode.UNDEFINED_ERROR;
        }
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final ClipErrorTrigger errorTrigger = CastUtils.castTo(trigger, ClipErrorTrigger.class);
        // The cast result is checked here, so a trigger of the wrong type fails with
        // IllegalArgumentException before any error is sent or reported.
        Preconditions.checkArgument(errorTrigger != null, "only ClipErrorTrigger triggers are handled.");

        final AdManagerBasedAdClip clip = errorTrigger.getClip();
        DLog.warnf("Ad clip %s failed: %s (%s)", clip.getAdId(), errorTrigger.getError(), errorTrigger.getMessage());
        clip.sendError(toVastError(errorTrigger.getError()));
        getContext().getPrimaryEventReporter().reportError(errorTrigger.getError().toString(),
                errorTrigger.getMessage(), String.format("AdClipId: %s", clip.getAdId()));
        getContext().getListener().onAdClipError(clip, errorTrigger.getError());

        // Re-raising the same trigger hands the failure on. It comes after the clip, the reporter
        // and the listener have been told, so all reporting is done before the machine moves on.
        doTrigger(errorTrigger);
    }
}
