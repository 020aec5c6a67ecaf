package com.amazon.avod.media.ads.internal;

import dagger.Module;
import dagger.Provides;

/**
 * A Dagger module binding the ad-enabled video player and the ad plan factory.
 */
@Module
public class AdEnabledVideoModule_Dagger {
    /**
     * @return a new ad-enabled player, to be initialized with its primary player.
     */
    @SuppressWarnings("deprecation")
    @Provides
    public AdEnabledVideoPlayer provideAdEnabledVideoPlayer() {
        return new AdEnabledVideoPlayer();
    }

    /**
     * @return the factory building ad plans from the ad manifests.
     */
    @Provides
    public AdPlanFactory provideAdPlanFactory(final AdManagerBasedAdPlanFactory adPlanFactory) {
        return adPlanFactory;
    }
}
