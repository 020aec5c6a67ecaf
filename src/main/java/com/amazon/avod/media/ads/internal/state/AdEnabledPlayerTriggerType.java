package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;

/**
 * The triggers of an ad-enabled playback beyond the standard player triggers.
 */
public enum AdEnabledPlayerTriggerType implements PlayerTriggerType {
    /** The ad plan is known. */
    AD_PLAN_READY,
    /** The user launched the playback: play the pre-rolls, if any, then the content. */
    PLAY_PRE_ROLLS,
    /** An ad break begins. */
    BEGIN_AD_BREAK,
    /** The next clip of the break is to be prepared. */
    PREPARE_AD,
    /** The prepared clip is to be played. */
    PLAY_AD,
    /** The break has no more clips to play. */
    NO_MORE_ADS,
    /** Go back to watching the primary content for ad breaks. */
    MONITOR_PRIMARY_CONTENT,
    /** Skip the rest of the current ad break. */
    SKIP_CURRENT_AD_BREAK,
    /** Skip the current clip. */
    SKIP_CURRENT_AD_CLIP,
    /** A clip failed. */
    AD_CLIP_ERROR
}
