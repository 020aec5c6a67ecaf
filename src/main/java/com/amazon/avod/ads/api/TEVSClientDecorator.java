package com.amazon.avod.ads.api;

import javax.annotation.Nullable;

/**
 * The viewer's advertising id, opt-out setting and consumption id that are added to the requests
 * for live ad tracking events.
 */
public class TEVSClientDecorator {
    private final String mAdvertisingId;
    private final boolean mUserOptOutSetting;
    private final String mConsumptionId;

    public TEVSClientDecorator(@Nullable final String advertisingId, final boolean userOptOutSetting,
            @Nullable final String consumptionId) {
        mAdvertisingId = advertisingId;
        mUserOptOutSetting = userOptOutSetting;
        mConsumptionId = consumptionId;
    }

    @Nullable
    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean getUserOptOutSetting() {
        return mUserOptOutSetting;
    }

    @Nullable
    public String getConsumptionId() {
        return mConsumptionId;
    }
}
