package com.amazon.avod.media.ads;

import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoRenderingSettings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A video presentation that plays ad breaks within the primary content.
 */
public interface AdEnabledVideoPresentation extends VideoPresentation {
    /**
     * @return true if the listener was added.
     */
    boolean addAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener);

    /**
     * @return true if the listener was removed.
     */
    boolean removeAdPlanUpdateListener(@Nonnull AdPlanUpdateListener listener);

    /**
     * @return the ad plan of the playback; empty until the plan is known.
     */
    @Nonnull
    AdPlan getAdPlan();

    /**
     * @return the offer type of the content played.
     */
    @Nonnull
    String getOfferType();

    void setAdEventListener(@Nullable AdEnabledVideoEventListener listener);

    /**
     * Sets the rendering settings of the primary player and of the ad players.
     */
    void setRenderingSettings(@Nonnull VideoRenderingSettings primaryRenderingSettings,
            @Nonnull VideoRenderingSettings adEnabledRenderingSettings);

    void skipCurrentAdBreak();

    void skipCurrentAdClip();
}
