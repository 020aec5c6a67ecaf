package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.playback.state.PlayerStateType;

/**
 * The states of an ad-enabled playback beyond the standard player states.
 */
public enum AdEnabledPlayerStateType implements PlayerStateType {
    /** The parent of every state of a running playback. */
    ACTIVE,
    /** The playback was shut down. */
    SHUTDOWN,
    /** Waiting for the ad plan before playback. */
    WAITING_FOR_ADS,
    /** Deciding whether a pre-roll break plays before the primary content. */
    CHECK_PREROLL,
    /** Playing the primary content. */
    PRIMARY_CONTENT,
    /** Playing the primary content while watching for the next ad break. */
    MONITORING_FOR_AD_BREAK,
    /** Seeking within the primary content. */
    SEEKING,
    /** The primary content was paused. */
    PAUSED,
    /** The primary content ended; a post-roll break may still play. */
    POST_PRIMARY_CONTENT,
    /** Within an ad break. */
    AD_BREAK,
    /** An ad break failed. */
    AD_BREAK_ERROR,
    /** Choosing the next clip of the break. */
    AD_CLIP,
    /** Preparing the player of a clip. */
    PREPARING_AD,
    /** Playing a clip. */
    PLAYING_AD,
    /** A clip was paused. */
    AD_PAUSED,
    /** A clip failed. */
    AD_CLIP_ERROR,
    /** Switching the view between the primary player and an ad player. */
    TRANSITION_STATE
}
