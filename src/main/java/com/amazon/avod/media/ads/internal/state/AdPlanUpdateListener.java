package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.ads.AdPlan;

import javax.annotation.Nonnull;

/**
 * Told when the ad plan of a playback becomes known or changes.
 */
public interface AdPlanUpdateListener {
    void onPlanUpdated(@Nonnull AdPlan adPlan);
}
