/*
 * Runs once the primary content ends. It first marks the content complete in the shared context.
 * It then asks the break selector for a break at the content's end. A found break is stamped with
 * that end time and raised as an AdBreakTrigger; if none is found, the standard COMPLETED trigger
 * is raised instead.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The primary content has ended. An unplayed break at its end (a post-roll) plays now; once none
 * is left the playback completes.
 */
public class PostPrimaryContentState extends AdEnabledPlaybackState {
    private final AdBreakSelector mBreakSelector;

    public PostPrimaryContentState(final AdPlaybackStateMachineContext context,
            @Nonnull final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.POST_PRIMARY_CONTENT, context);
        mBreakSelector = Preconditions.checkNotNull(breakSelector, "breakSelector");
    }

    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        // The flag is stored in the shared context before any trigger is raised, so it is already
        // set while a post-roll plays.
        getContext().setPrimaryContentComplete(true);
        // The player's duration in milliseconds marks the content end; for example, a duration of
        // 3,600,000 ms gives a one-hour TimeSpan, and the selector looks for a break at that
        // point.
        final TimeSpan contentEnd = TimeSpan.fromMilliseconds(getContext().getPrimaryPlayer().getDuration());
        final AdBreak postRoll = mBreakSelector.selectNextBreak(getContext().getPlan(), contentEnd);
        if (postRoll != null) {
            DLog.logf("Primary content ended, playing ad break %s", postRoll.getId());
            postRoll.setAdTriggeredTimeStamp(contentEnd);
            doTrigger(new AdBreakTrigger(postRoll));
        } else {
            doTrigger(PlayerTriggers.COMPLETED);
        }
    }
}
