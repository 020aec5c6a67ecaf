/*
 * Supplies advertising info to the ads layer by reading the device's Settings.Secure ANDROID_ID
 * through the context's content resolver. get either reads the value fresh or returns the last
 * value it read, and each fresh read replaces that cached value.
 */
package com.amazon.asxr.positano.ads;

import android.content.Context;
import android.provider.Settings;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The Positano-specific implementation of how to retrieve the device advertising id
 */
public class PositanoClientAdvertisingIdCollector implements AdvertisingIdCollector {

    /**
     * Returned, and cached by get, when there is no content resolver; it holds the literal id
     * "null" with the flag true, while a successful read holds the flag false.
     */
    private static final AdvertisingInfo DEFAULT_AD_INFO = new AdvertisingInfo("null", true);

    private final Context mContext;
    private AdvertisingInfo mLastUpdatedData;

    public PositanoClientAdvertisingIdCollector(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "Application context");
    }

    private AdvertisingInfo getAdvertisingInfo() {
        if (mContext.getContentResolver() == null){
            DLog.devf("null received while getting content resolver");
            return DEFAULT_AD_INFO;
        }

        String adId = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);


        // A missing setting becomes the literal string "null", the same id the default uses, so
        // the returned info never holds a null id.
        if (adId == null) {
            adId = "null";
        }

        DLog.devf("AdId set to: %s", adId);
        return new AdvertisingInfo(adId, false);
    }

    @Override
    public AdvertisingInfo get(
            final long timeout,
            final boolean checkCache)
    {
        AdvertisingInfo adInfo;
        // It reads fresh when the caller skips the cache or nothing has been read yet. For
        // example, a first call with checkCache true still reads, and a later call with true
        // returns that same object.
        if (!checkCache || mLastUpdatedData == null) {
            adInfo = getAdvertisingInfo();
            mLastUpdatedData = adInfo;
        } else {
            adInfo = mLastUpdatedData;
        }
        return adInfo;
    }
}
