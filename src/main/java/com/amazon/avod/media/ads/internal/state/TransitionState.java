package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * When transitioning to and from an ad clip, one must transition from the primary player to the
 * clip player or vice-versa. This state handles these transitions and fires off the appropriate
 * trigger in the end.
 */
public class TransitionState extends AdEnabledPlaybackState {

    /**
     * The three different types of transition states that can occur.
     */
    public enum TransitionType {
        TRANSITION_IN, // Transitioning in to the primary player
        TRANSITION_OUT_FROM_PRIMARY, // Transitioning out from the primary player
        TRANSITION_OUT_FROM_CLIP, // Transitioning out from a clip
    }

    private final TransitionType mTransitionType;
    private final TimeSpan mDuration;

    public TransitionState(AdPlaybackStateMachineContext context, TransitionType transitionType,
                           TimeSpan duration) {
        super(AdEnabledPlayerStateType.TRANSITION_STATE, context);
        mTransitionType = transitionType;
        mDuration = duration;
    }

    @Override
    public void enter(Trigger<PlayerTriggerType> trigger) {
        // Every branch ends by firing the entering trigger, either at once or when the
        // transitioner finishes.
        final TriggerTask triggerTask = new TriggerTask(trigger);

        final AdPlaybackStateMachineContext context = getContext();
        // The transitioner is only used when no ad-specific rendering settings are set
        final boolean hasNoAdRenderingSettings = context.getAdEnabledRenderingSettings() == null;
        switch(mTransitionType) {
            case TRANSITION_IN: 
                if (hasNoAdRenderingSettings) {
                    // A null callback means the trigger below fires right away rather than waiting
                    // for the transition in.
                    context.getAdTransitioner().transitionIn(mDuration, null);
                }
                triggerTask.run();
                break;
            case TRANSITION_OUT_FROM_PRIMARY:
                // A preroll, or ad-specific rendering settings, skip the transition out and move
                // on immediately.
                if (context.isPrerollPlaying() || !hasNoAdRenderingSettings) {
                    triggerTask.run();
                } else {
                    context.getAdTransitioner().transitionOut(mDuration, triggerTask);
                }
                break;
            case TRANSITION_OUT_FROM_CLIP:
                if (hasNoAdRenderingSettings) {
                    context.getAdTransitioner().transitionOut(mDuration, triggerTask);
                } else {
                    triggerTask.run();
                }
                break;
            default:
                throw new IllegalStateException("Unknown transition state.");
        }
    }

    @Override
    public void exit(Trigger<PlayerTriggerType> trigger) {
        if (mTransitionType == TransitionType.TRANSITION_OUT_FROM_PRIMARY) {
            // Primary content is hidden only when leaving the transition out from the primary
            // player.
            getContext().hidePrimaryContent();
        }
    }

    /**
     * Wraps the trigger so the transitioner can fire it when its transition completes.
     */
    private class TriggerTask implements Runnable {

        private final Trigger<PlayerTriggerType> mTrigger;

        public TriggerTask(Trigger<PlayerTriggerType> trigger) {
            this.mTrigger = trigger;
        }

        @Override
        public void run() {
            doTrigger(mTrigger);
        }
    }
}
