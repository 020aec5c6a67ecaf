/*
 * Pairs the PREPARE_AD trigger type with the clip to prepare, so the chosen clip travels with the
 * transition to the state that prepares it.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Trigger raised when the next clip of a break is to be prepared, carrying the clip.
 */
@Immutable
class PrepareClipTrigger implements Trigger<PlayerTriggerType> {
    private final AdManagerBasedAdClip mClip;

    PrepareClipTrigger(@Nonnull final AdManagerBasedAdClip clip) {
        // A null clip is rejected when the trigger is built, so getClip never returns null.
        mClip = Preconditions.checkNotNull(clip, "clip");
    }

    @Nonnull
    public AdManagerBasedAdClip getClip() {
        return mClip;
    }

    @Override
    public PlayerTriggerType getType() {
        return AdEnabledPlayerTriggerType.PREPARE_AD;
    }

    @Override
    public String toString() {
        // Includes the clip, so log lines that format this trigger show which clip was being
        // prepared.
        return MoreObjects.toStringHelper(this.getClass())
                .add("clip", mClip)
                .toString();
    }
}
