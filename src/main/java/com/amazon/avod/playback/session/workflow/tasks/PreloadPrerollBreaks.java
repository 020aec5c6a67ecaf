/*
 * When pre-init ad preloading is enabled and playback starts at zero, scans the ad plan's breaks
 * in order and preloads the first break that starts at zero. It passes along the start time,
 * whether the clips go to the persistent cache, and the content session's consumption id. The
 * cache choice depends on the break's position type and on which AdsConfig flag applies, Draper or
 * AVOD, as chosen by the plan.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Starts preloading the first ad break at time zero when playback starts from the beginning.
 */
public class PreloadPrerollBreaks extends SimpleTask {
    private final PlaybackSessionContext mPlaybackSessionContext;
    /**
     * The public constructor uses AdsConfig.getInstance(); the test constructor injects one.
     */
    private final AdsConfig mAdsConfig;

    public PreloadPrerollBreaks(@Nonnull final EventBus eventBus, @Nonnull final ExceptionCallback exceptionCallback, @Nonnull final PlaybackSessionContext playbackSessionContext) {
        this(eventBus, exceptionCallback, playbackSessionContext, AdsConfig.getInstance());
    }

    @VisibleForTesting
    PreloadPrerollBreaks(@Nonnull final EventBus eventBus,
                         @Nonnull final ExceptionCallback exceptionCallback,
                         @Nonnull final PlaybackSessionContext playbackSessionContext,
                         @Nonnull final AdsConfig adsConfig) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionContext = checkNotNull(playbackSessionContext, "playbackSessionContext");
        mAdsConfig = checkNotNull(adsConfig, "adsConfig");
    }

    /**
     * Determine whether the resulting clips from this ad break should be saved to the persistent cache.
     */
    private boolean shouldStoreInPersistentCache(@Nonnull final AdPositionType adPositionType, final boolean isDraper, final boolean isDraperPreRollPersistentCacheEnabled, final boolean isAvodPreRollPersistentCacheEnabled) {
        // Only PRE_ROLL positions can be cached, and isDraper picks which flag applies. For
        // example, a Draper plan with a PRE_ROLL break, the Draper flag false and the AVOD flag
        // true gives false.
        if (isDraper) {
            return adPositionType == AdPositionType.PRE_ROLL && isDraperPreRollPersistentCacheEnabled;
        }

        return adPositionType == AdPositionType.PRE_ROLL && isAvodPreRollPersistentCacheEnabled;
    }

    @Override
    protected void execute() throws MediaException {
        // A null video spec throws NullPointerException before any config is read.
        final TimeSpan startTime = checkNotNull(mPlaybackSessionContext.getVideoSpec(), "videoSpec").getStartTime();

        // Start preloading the pre-roll break.
        if (mAdsConfig.getPreInitAdPreloadingEnabled() && startTime.isZero()) {
            final AdPlan adPlan = mPlaybackSessionContext.getAdPlan();
            final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
            // Without a content session, preload receives a null consumption id.
            final String consumptionId = contentSession != null ? contentSession.getConsumptionId() : null;

            for (final AdBreak adBreak : adPlan.getBreaks()) {
                // The position type is not checked here, so a non-PRE_ROLL break at zero is still
                // preloaded, just not persisted. If no break starts at zero, nothing is preloaded.
                if (adBreak.getStartTime().isZero()) {
                    // Only the first break at time zero is preloaded.
                    adBreak.preload(startTime, shouldStoreInPersistentCache(adBreak.getAdPositionType(), adPlan.isDraper(), mAdsConfig.isPersistentCacheForDraperPreRollsEnabled(), mAdsConfig.isPersistentCacheForAvodPreRollsEnabled()), consumptionId);
                    break;
                }
            }
        }
    }
}
