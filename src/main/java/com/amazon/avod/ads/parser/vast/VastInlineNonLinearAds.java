package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used within {@link VastInLineAd} to represent a VAST NonLinearAds holder, but only if there are Inline NonLinear tags.
 * There won't be any Wrapper classes included.
 */
public class VastInlineNonLinearAds implements VastNonLinearAds {
    private final List<VastTracking> mTrackingEvents;
    private final List<VastInlineNonLinear> mNonLinear;

    public VastInlineNonLinearAds(@Nullable final List<VastTracking> trackingEvents, @Nonnull final List<VastInlineNonLinear> nonLinear) {
        this.mTrackingEvents = trackingEvents;
        this.mNonLinear = Preconditions.checkNotNull(nonLinear, "nonLinear");
    }

    @Nonnull
    @Override
    public List<VastInlineNonLinear> getNonLinearAds() {
        return mNonLinear;
    }

    @Nullable
    @Override
    public List<VastTracking> getTrackingEvents() {
        return mTrackingEvents;
    }
}
