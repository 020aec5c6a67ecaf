/*
 * Shares one payload-free trigger instance for each of three ad-enabled trigger types, so states
 * can raise them without building a new object; triggers that carry data, such as
 * PrepareClipTrigger, have their own classes.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * The ad-enabled triggers that carry nothing but their type.
 */
final class AdEnabledPlayerTriggers {
    static final Trigger<PlayerTriggerType> AD_PLAN_READY =
            new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.AD_PLAN_READY);
    static final Trigger<PlayerTriggerType> PLAY_AD =
            new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.PLAY_AD);
    static final Trigger<PlayerTriggerType> NO_MORE_ADS =
            new SimpleTrigger<PlayerTriggerType>(AdEnabledPlayerTriggerType.NO_MORE_ADS);

    /**
     * The private constructor keeps this holder from being instantiated, so only its static fields
     * are used.
     */
    private AdEnabledPlayerTriggers() {
    }
}
