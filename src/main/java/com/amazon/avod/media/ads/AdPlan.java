package com.amazon.avod.media.ads;

import java.util.List;

/**
 * The ad breaks of a playback, in the order they play.
 */
public interface AdPlan {
    /**
     * @return the ad breaks of the plan, ordered by start time.
     */
    List<AdBreak> getBreaks();

    /**
     * @return true if at least one break has an ad that can be played.
     */
    boolean hasPlayableAds();

    /**
     * @return true when the ads are shown the "Draper" way (ads on content that is not
     * ad-supported), false for ad-supported (AVOD) content.
     */
    boolean isDraper();

    /**
     * @return whether a count-down of the ad break is shown.
     */
    boolean showCountdownTimer();
}
