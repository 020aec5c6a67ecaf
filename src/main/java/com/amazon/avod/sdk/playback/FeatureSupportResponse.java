/*
 * Defines the callback that receives feature support results, and the immutable value it carries:
 * one purchase flag and two download flags. The constructor is private, so instances come only
 * from a preset with every flag off or from a Bundle read by the nested factory.
 */
package com.amazon.avod.sdk.playback;

import android.os.Bundle;

/**
 * Represents the callback methods as part of the feature support queries.
 */
public interface FeatureSupportResponse {
    public void onFeatureSupport(final FeatureSupport featureSupport);

    public static class FeatureSupport {
        /**
         * Preset for when only playback is available: purchase, downloading and downloading V2 all
         * report false.
         */
        public static final FeatureSupport PLAYBACK_ONLY_SUPPORT = new FeatureSupport(false, false, false);
        private final boolean mIsPurchaseSupported;
        private final boolean mIsDownloadingSupported;
        private final boolean mIsDownloadingV2Supported;

        private FeatureSupport(
                final boolean isPurchaseSupported,
                final boolean isDownloadingSupported,
                final boolean isDownloadingV2Supported) {

            mIsPurchaseSupported = isPurchaseSupported;
            mIsDownloadingSupported = isDownloadingSupported;
            mIsDownloadingV2Supported = isDownloadingV2Supported;
        }

        public boolean isDownloadingSupported() {
            return mIsDownloadingSupported;
        }

        public boolean isDownloadingV2Supported() {
            return mIsDownloadingV2Supported;
        }

        public boolean isPurchaseSupported() {
            return mIsPurchaseSupported;
        }

        public static class Factory {
            public static FeatureSupport fromBundle(final Bundle bundle) {
                // Any key missing from the bundle reads as false, so an empty bundle gives the
                // same flags as PLAYBACK_ONLY_SUPPORT, while a null bundle throws
                // NullPointerException.
                return new FeatureSupport(
                        bundle.getBoolean("isPurchaseSupported", false),
                        bundle.getBoolean("isDownloadingSupported", false),
                        bundle.getBoolean("isDownloadingV2Supported", false));
            }
        }
    }
}
