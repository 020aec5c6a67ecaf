package com.amazon.avod.media;

import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nonnull;

/**
 * Estimates the media consumption given the resolution and bitrate quality.
 */
public class MediaConsumptionEstimator {
    private final MediaQualityConfig mMediaConfig;

    @VisibleForTesting
    MediaConsumptionEstimator(@Nonnull final MediaQualityConfig mediaConfig) {
        mMediaConfig = mediaConfig;
    }

    /**
     * Static-factory method to obtain an instance of the class.
     *
     * @return the static instance of {@code MediaConsumptionEstimator}
     */
    public static MediaConsumptionEstimator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns an estimate of the average bits per second that a particular media download will
     * consume.
     *
     * @param maxRendition the maximum video rendition quality
     * @param videoResolution the maximum video resolution quality
     * @param deviceVideoCodec the device video codec
     * @return long the estimated average bits/second that will be consumed
     */
    public long getEstimatedDownloadBitrate(@Nonnull final MediaQuality maxRendition,
                         @Nonnull final VideoResolution videoResolution,
                         final String deviceVideoCodec) {
        // First the base bitrate
        final long videoBitrate = (long) mMediaConfig.getVideoDownloadBitrateCap(maxRendition,
                videoResolution, deviceVideoCodec);
        final long audioBitrate = mMediaConfig.getAudioBitrate(false);
        // Example: a 3,000,000 video cap plus 128,000 audio gives 3,128,000. A consumption factor
        // of 0.1 adds a tenth on top, giving 3,440,800. A per-quality factor of 0.05 then
        // multiplies by 1.05, giving 3,612,840.
        long bitrate = videoBitrate + audioBitrate;

        // Add the data consumption overhead
        bitrate = (long) (bitrate * mMediaConfig.getDataConsumptionOverheadFactor() + bitrate);

        // Apply the per-quality bits-per-second overhead
        bitrate *= 1.0 + mMediaConfig.getBitsPerSecondOverheadFactor(maxRendition);

        // Each step truncates to long, so fractions of a bit are dropped, not rounded.
        return bitrate;
    }

    /**
     * The instance is created on the first getInstance call, and class initialization makes that
     * creation thread-safe.
     */
    private static class SingletonHolder {
        private static final MediaConsumptionEstimator INSTANCE = new MediaConsumptionEstimator(
                MediaQualityConfig.INSTANCE);

        private SingletonHolder() { }
    }
}
