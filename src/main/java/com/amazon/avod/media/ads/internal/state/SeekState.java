/*
 * Handles a seek within the primary content. Its entry expects a SeekTrigger and reads the
 * player's current position. It asks the break selector for an unplayed break, given the target
 * and the current position. The player is then moved to the target. A found break is stamped with
 * the target and raised as an AdBreakTrigger; otherwise MONITOR_PRIMARY_CONTENT resumes watching
 * for breaks. Any other trigger type fails fast.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The user seeks within the primary content. The player is moved to the target; an unplayed ad
 * break that the seek jumps over plays first, otherwise the timeline is watched again for the next
 * break.
 */
public class SeekState extends AdEnabledPlaybackState {
    private final AdBreakSelector mBreakSelector;

    public SeekState(final AdPlaybackStateMachineContext context, @Nonnull final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.SEEKING, context);
        mBreakSelector = Preconditions.checkNotNull(breakSelector, "breakSelector");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final SeekTrigger seekTrigger = CastUtils.castTo(trigger, SeekTrigger.class);
        Preconditions.checkArgument(seekTrigger != null, "only SeekTrigger triggers are handled.");

        final TimeSpan target = seekTrigger.getTarget();
        // The position is read before seekTo moves the player, so the selector gets the point the
        // seek starts from; for example, a seek from 60000 ms to 600000 ms.
        final TimeSpan current = TimeSpan.fromMilliseconds(getContext().getPrimaryPlayer().getCurrentPosition());
        final AdBreak skippedBreak = mBreakSelector.selectPriorBreakIfUnPlayed(getContext().getPlan(), target, current);

        DLog.logf("Seeking primary content from %s to %s", current, target);
        // The player moves to the target even when a break will play first, and that break is
        // stamped with the target rather than with the starting position.
        getContext().getPrimaryPlayer().seekTo(target.getTotalMilliseconds());

        if (skippedBreak != null) {
            DLog.logf("Seek skips over unplayed ad break %s, playing it first", skippedBreak.getId());
            skippedBreak.setAdTriggeredTimeStamp(target);
            doTrigger(new AdBreakTrigger(skippedBreak));
        } else {
            doTrigger(new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT));
        }
    }
}
