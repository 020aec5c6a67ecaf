package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The plan of a playback without ads, or whose ads are not known (yet or at all).
 */
public final class EmptyAdPlan implements AdPlan {
    public static final EmptyAdPlan INSTANCE = new EmptyAdPlan();

    private EmptyAdPlan() {
    }

    @Override
    public List<AdBreak> getBreaks() {
        return ImmutableList.of();
    }

    @Override
    public boolean hasPlayableAds() {
        return false;
    }

    @Override
    public boolean isDraper() {
        return false;
    }

    @Override
    public boolean showCountdownTimer() {
        return false;
    }

    @Override
    public String toString() {
        return "EmptyAdPlan";
    }
}
