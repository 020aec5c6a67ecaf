package com.amazon.avod.media.ads;

/**
 * Where an ad break plays relative to the primary content.
 */
public enum AdPositionType {
    PRE_ROLL,
    MID_ROLL,
    POST_ROLL
}
