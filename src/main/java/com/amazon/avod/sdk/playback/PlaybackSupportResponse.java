/*
 * Turns the service's playback support answer, a bundle of boolean flags, into a read-only value
 * passed to onPlaybackSupport. Factory.fromBundle is the only way to build one. The constructor
 * reads all six flags once, and each getter returns its stored value.
 */
package com.amazon.avod.sdk.playback;

import android.os.Bundle;

import com.amazon.avod.sdk.ParameterKeys;

/**
 * Represents the callback methods as part of the playback support queries.
 */
public interface PlaybackSupportResponse {
    void onPlaybackSupport(final PlaybackSupport playbackSupport);

    class PlaybackSupport {
        private final boolean mIsPlaybackSupported;
        private final boolean mIsPlaybackSustainable;
        private final boolean mIsLiveSupported;
        private final boolean mIsUhdSupported;
        private final boolean mIsHdrSupported;
        private final boolean mIsDolbyDigitalPlusSupported;

        /**
         * For example, the empty bundle that PlaybackConnection sends after a failed remote call
         * yields false for all six flags. A null bundle would throw here.
         */
        private PlaybackSupport(final Bundle bundle) {
            // A key the service did not send reads as not supported.
            mIsPlaybackSupported = bundle.getBoolean(ParameterKeys.AIV_BUNDLE_IS_PLAYBACK_SUPPORTED, false);
            mIsPlaybackSustainable = bundle.getBoolean(ParameterKeys.AIV_BUNDLE_IS_PLAYBACK_SUSTAINABLE, false);
            mIsLiveSupported = bundle.getBoolean(ParameterKeys.AIV_BUNDLE_IS_LIVE_SUPPORTED, false);
            mIsUhdSupported = bundle.getBoolean(ParameterKeys.AIV_BUNDLE_IS_UHD_SUPPORTED, false);
            mIsHdrSupported = bundle.getBoolean(ParameterKeys.AIV_BUNDLE_IS_HDR_SUPPORTED, false);
            mIsDolbyDigitalPlusSupported = bundle.getBoolean(ParameterKeys.AIV_BUNDLE_IS_DDP_SUPPORTED, false);
        }

        public boolean isPlaybackSupported() {
            return mIsPlaybackSupported;
        }

        public boolean isPlaybackSustainable() {
            return mIsPlaybackSustainable;
        }

        public boolean isLiveSupported() {
            return mIsLiveSupported;
        }

        public boolean isUhdSupported() {
            return mIsUhdSupported;
        }

        public boolean isHdrSupported() {
            return mIsHdrSupported;
        }

        public boolean isDolbyDigitalPlusSupported() {
            return mIsDolbyDigitalPlusSupported;
        }

        /**
         * It exists because the constructor is private, and it adds no checks of its own.
         */
        public static class Factory {
            public static PlaybackSupport fromBundle(final Bundle bundle) {
                return new PlaybackSupport(bundle);
            }
        }
    }
}
