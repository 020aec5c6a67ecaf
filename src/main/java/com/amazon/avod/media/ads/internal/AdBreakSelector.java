package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Will return appropriate ad break when playing main content, using all ad breaks.
 */
public class AdBreakSelector {
    /**
     * Kept so the draper check can be applied to each break while selecting.
     */
    private final AdsConfig mAdsConfig;
    private final TimeSpan mAdSelectionTimeSpan;

    /**
     * Uses the shared AdsConfig instance.
     */
    public AdBreakSelector() {
        this(AdsConfig.getInstance());
    }

    public AdBreakSelector(@Nonnull final AdsConfig adsConfig) {
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        // Read once here, so later config changes do not alter the threshold for this selector.
        mAdSelectionTimeSpan = adsConfig.getAdSelectionTimeSpan();
    }

    @Nullable
    private AdBreak getPriorBreakIfUnPlayed(final AdPlan adPlan, final TimeSpan time) {
        // Walks the breaks from last to first and stops at the first one starting at or before the
        // time. Only that nearest prior break counts: if it is played, null is returned even when
        // an earlier break is unplayed.
        AdBreak priorAdBreak = null;
        for (final AdBreak adBreak : Lists.reverse(adPlan.getBreaks())) {
            if (adBreak.getStartTime().lessThanEquals(time)) {
                priorAdBreak = adBreak.isPlayed() ? null : adBreak;
                break;
            }
        }
        return priorAdBreak;
    }

    /**
     * Checks to see if ad needs to play at the closest time span
     * @param adBreak - adbreak to be checked for eligibility
     * @param primaryContentTime - current played time span of the primary content
     * @return true if the ad break is unplayed and either within the selection threshold (non draper) or not before the primary content time
     */
    private boolean isAdBreakEligible(@Nonnull final AdBreak adBreak, @Nonnull final TimeSpan primaryContentTime) {
        // Played breaks are never eligible.
        if (adBreak.isPlayed()) {
            return false;
        } else if (!mAdsConfig.isAdBreakDraper(adBreak) && isWithInThresholdOfAdSelectionTimeSpan(adBreak.getStartTime(), primaryContentTime)) {
            DLog.devf("adBreak = %s is eligible adtime = %d, primarytime = %d", adBreak.getId(),
                                        adBreak.getStartTime().getTotalMilliseconds(), primaryContentTime.getTotalMilliseconds());
            return true;
        } else if (adBreak.getStartTime().greaterThanEquals(primaryContentTime)) {
            return true;
        }
        return false;
    }

    private boolean isWithInThresholdOfAdSelectionTimeSpan(TimeSpan firstTimeSpan, final TimeSpan secondTimeSpan) {
        // Absolute difference, so the threshold applies on both sides, and the bound is inclusive.
        return Math.abs(firstTimeSpan.getTotalMilliseconds() - secondTimeSpan.getTotalMilliseconds()) <= mAdSelectionTimeSpan.getTotalMilliseconds();
    }

    /**
     * Returns the first unplayed ad break whose start time equals the given primary content time.
     * @param adPlan ad plan to search
     * @param primaryContentTime time the ad break must start at
     * @return the matching ad break, or null if there is none
     */
    public AdBreak selectExactBreak(final AdPlan adPlan, final TimeSpan primaryContentTime) {
        // Returns in plan order, so the earliest matching break in the list wins.
        for (final AdBreak adBreak : adPlan.getBreaks()) {
            if (!adBreak.isPlayed() && adBreak.getStartTime().equals(primaryContentTime)) {
                return adBreak;
            }
        }
        return null;
    }

    /**
     * Non draper ad breaks check to see if the threshold is met with the ad start time.
     * All unplayed ad breaks starting at or after the primary content time are eligible.
     * The first eligible ad break in the plan is returned.
     * @param adPlan ad plan to search
     * @param primaryContentTime current primary content time
     * @return the first eligible ad break, or null if there is none
     */
    public AdBreak selectNextBreak(@Nonnull final AdPlan adPlan, @Nonnull final TimeSpan primaryContentTime) {
        Preconditions.checkNotNull(adPlan, "plan");
        Preconditions.checkNotNull(primaryContentTime, "primaryContentTime");
        // The first eligible break in plan order is returned, not the one closest to the position.
        for (final AdBreak adBreak : adPlan.getBreaks()) {
            DLog.devf("checking the relevant ad for adBreakId %s, adtime %d, primarycontenttime %d", String.valueOf(adBreak.getId()),
                        adBreak.getStartTime().getTotalMilliseconds(), primaryContentTime.getTotalMilliseconds());
            if (isAdBreakEligible(adBreak, primaryContentTime)) {
                DLog.devf("found adbreak : %s", adBreak.getId());
                return adBreak;
            }
        }
        DLog.devf("found no ad break for primarycontenttime %d", primaryContentTime.getTotalMilliseconds());
        return null;
    }

    /**
     * This method looks at to see if their is unplayed adbreak prior to the seek target that differs from the one prior to the current primary position
     * @param adPlan AdPlans
     * @param target position where the seek action is targeted
     * @param primaryContentPlayedTime current primary content position
     * @return  previous unplayed adbreak of the target, or null
     * @throws NullPointerException if the ad plan is null, or the plan has breaks and a time is null
     */
    @Nullable
    public AdBreak selectPriorBreakIfUnPlayed(@Nonnull final AdPlan adPlan, @Nonnull final TimeSpan target, @Nonnull final TimeSpan primaryContentPlayedTime) {
        final AdBreak priorBreakForUnPlayedAdTarget;
        Preconditions.checkNotNull(adPlan, "AdPlan");
        // With no breaks, null is returned before the time arguments are null-checked.
        if (adPlan.getBreaks().size() == 0) {
            priorBreakForUnPlayedAdTarget = null;
        } else {
            Preconditions.checkNotNull(target, "seekTargetTime");
            Preconditions.checkNotNull(primaryContentPlayedTime, "CurrentPrimaryContentTime");

            final AdBreak priorBreakForTarget =  getPriorBreakIfUnPlayed(adPlan, target);
            final AdBreak priorBreakForPlayedPosition = getPriorBreakIfUnPlayed(adPlan, primaryContentPlayedTime);
            // Null when the current position already has its own unplayed prior break and the
            // target has none or shares it. Ids are compared as strings, ignoring case. Otherwise
            // the target's prior break is returned, which may be null.
            priorBreakForUnPlayedAdTarget = priorBreakForPlayedPosition != null
                    && (priorBreakForTarget == null || String.valueOf(priorBreakForTarget.getId())
                    .equalsIgnoreCase(String.valueOf(priorBreakForPlayedPosition.getId())))
                    ? null : priorBreakForTarget;
        }

        return priorBreakForUnPlayedAdTarget;
    }
}
