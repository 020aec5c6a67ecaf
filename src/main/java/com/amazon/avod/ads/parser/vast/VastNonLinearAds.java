package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The VAST element {@code NonLinearAds}, in an inline ad or in a wrapper.
 */
public interface VastNonLinearAds extends VastInlineCreativeData {
    /**
     * @return the non-linear ads held.
     */
    @Nullable
    List<? extends VastWrapperNonLinear> getNonLinearAds();

    /**
     * @return the tracking events shared by the non-linear ads, if any.
     */
    @Nullable
    List<VastTracking> getTrackingEvents();
}
