package com.amazon.avod.ads.parser.parsers;

import javax.annotation.Nonnull;

/**
 * The rules of the VAST structure that the parsers enforce, each with the message of the
 * {@link com.amazon.avod.ads.parser.vast.VastException} thrown when a document breaks it.
 */
public enum VastError {
    AD_MULTIPLE_CHILD_TAGS("An Ad element must hold exactly one Wrapper or InLine element"),
    COMPANION_MULTIPLE_CHILD_TAGS("A Companion element must hold exactly one resource element"),
    CREATIVE_EXCESS_CHILD_TAGS("A Creative element must hold exactly one Linear, NonLinearAds or CompanionAds element"),
    ICON_CLICKS_EXCESS_ICON_CLICK_THROUGH("An IconClicks element may hold at most one IconClickThrough element"),
    NONLINEAR_ADS_EXCESS_TRACKING_EVENTS("A NonLinearAds element may hold at most one TrackingEvents element");

    private final String mMessage;

    VastError(@Nonnull final String message) {
        mMessage = message;
    }

    @Nonnull
    public String getMessage() {
        return mMessage;
    }
}
