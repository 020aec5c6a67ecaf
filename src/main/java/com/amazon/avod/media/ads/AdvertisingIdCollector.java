package com.amazon.avod.media.ads;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * Gives the device's advertising id and the user's ad tracking opt-out, as the client platform
 * knows them.
 */
public interface AdvertisingIdCollector {
    /**
     * @param timeout how long, in milliseconds, the collector may wait for the platform.
     * @param checkCache true if a value collected before may be returned.
     * @return the advertising information.
     */
    AdvertisingInfo get(long timeout, boolean checkCache);

    /**
     * The advertising id and the opt-out setting.
     */
    class AdvertisingInfo {
        private final String mAdId;
        private final Boolean mOptOut;

        public AdvertisingInfo(@Nullable final String adId, final boolean optOut) {
            mAdId = adId;
            mOptOut = optOut;
        }

        @Nullable
        public String getAdId() {
            return mAdId;
        }

        /**
         * @return true if the user opted out of ad tracking.
         */
        public Boolean isOptOut() {
            return mOptOut;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(getClass())
                    .add("optOut", mOptOut)
                    .toString();
        }
    }
}
