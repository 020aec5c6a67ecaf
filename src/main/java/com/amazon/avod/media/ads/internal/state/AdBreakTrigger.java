/*
 * A trigger that always has the type BEGIN_AD_BREAK and carries the break to begin, so the state
 * entered on it can read which break to play.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Trigger raised when an ad break is to begin, carrying the break.
 */
@Immutable
public class AdBreakTrigger implements Trigger<PlayerTriggerType> {
    private final AdBreak mBreak;

    public AdBreakTrigger(@Nonnull final AdBreak adBreak) {
        // A null break is refused here, so getBreak never returns null.
        mBreak = Preconditions.checkNotNull(adBreak, "adBreak");
    }

    @Nonnull
    public AdBreak getBreak() {
        return mBreak;
    }

    @Override
    public PlayerTriggerType getType() {
        // The type is fixed, so a state machine matches this trigger on its BEGIN_AD_BREAK
        // transitions whatever break it carries.
        return AdEnabledPlayerTriggerType.BEGIN_AD_BREAK;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this.getClass())
                .add("break", mBreak)
                .toString();
    }
}
