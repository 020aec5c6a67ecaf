package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.util.DLog;

/**
 * The ad-enabled playback was shut down: the ad content preloaded for the plan is dropped. The clip playing, if
 * any, was released when its state was left.
 */
public class ShutdownState extends AdEnabledPlaybackState {
    public ShutdownState(final AdPlaybackStateMachineContext context) {
        super(AdEnabledPlayerStateType.SHUTDOWN, context);
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        DLog.logf("Shutting down ad enabled playback");
        for (final AdBreak adBreak : getContext().getPlan().getBreaks()) {
            for (final AdClip adClip : adBreak.getClips()) {
                adClip.clearPreloadedContent();
            }
        }
    }
}
