package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

/**
 * An ad break failed because one of its clips did: the failure is reported and told to the ad
 * event listener, then the break is left by raising the same trigger again.
 */
public class AdBreakErrorState extends AdEnabledPlaybackState {
    public AdBreakErrorState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.AD_BREAK_ERROR, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final ClipErrorTrigger errorTrigger = CastUtils.castTo(trigger, ClipErrorTrigger.class);
        Preconditions.checkArgument(errorTrigger != null, "only ClipErrorTrigger triggers are handled.");

        final AdBreak adBreak = getContext().getCurrentAdBreak();
        if (adBreak != null) {
            DLog.warnf("Ad break %s failed: %s", adBreak.getId(), errorTrigger.getError());
            getContext().getPrimaryEventReporter().reportError(errorTrigger.getError().toString(),
                    errorTrigger.getMessage(), String.format("AdBreakId: %s", adBreak.getId()));
            getContext().getListener().onAdBreakError(adBreak, errorTrigger.getError());
        }

        doTrigger(errorTrigger);
    }
}
