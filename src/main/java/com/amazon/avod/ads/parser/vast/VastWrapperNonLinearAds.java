/*
 * Groups the tracking events and NonLinear overlays of a wrapper's NonLinearAds element. Unlike
 * the inline holder, both lists are optional, and either getter may return null.
 */
package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Used within {@link VastWrapper} to represent VAST element {@code NonLinearAds} for Wrapper.
 */
public class VastWrapperNonLinearAds implements VastNonLinearAds {
    private final List<VastTracking> mTrackingEvents;
    private final List<VastWrapperNonLinear> mNonLinear;

    public VastWrapperNonLinearAds(@Nullable final List<VastTracking> trackingEvents, @Nullable final List<VastWrapperNonLinear> nonLinear) {
        this.mTrackingEvents = trackingEvents;
        this.mNonLinear = nonLinear;
    }

    @Nullable
    @Override
    public List<VastWrapperNonLinear> getNonLinearAds() {
        // Elements are the base NonLinear type, without the resource or click-through that the
        // inline subclass adds.
        return mNonLinear;
    }

    @Nullable
    @Override
    public List<VastTracking> getTrackingEvents() {
        return mTrackingEvents;
    }
}
