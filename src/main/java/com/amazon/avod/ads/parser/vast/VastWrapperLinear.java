package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The VAST element {@code Linear} as found in a wrapper: icons, tracking events and video clicks.
 * {@link VastInlineLinear} adds what only an inline ad carries.
 */
public class VastWrapperLinear implements VastInlineCreativeData {
    private final List<VastIcon> mIcons;
    private final List<VastTracking> mTrackingEvents;
    private final VastVideoClicks mVideoClicks;

    public VastWrapperLinear(@Nullable final List<VastIcon> icons,
            @Nullable final List<VastTracking> trackingEvents,
            @Nullable final VastVideoClicks videoClicks) {
        mIcons = icons;
        mTrackingEvents = trackingEvents;
        mVideoClicks = videoClicks;
    }

    @Nullable
    public List<VastIcon> getIcons() {
        return mIcons;
    }

    @Nullable
    public List<VastTracking> getTrackingEvents() {
        return mTrackingEvents;
    }

    @Nullable
    public VastVideoClicks getVideoClicks() {
        return mVideoClicks;
    }
}
