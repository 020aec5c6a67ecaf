package com.amazon.avod.sdk;

import com.amazon.avod.config.DeviceCapabilityConfig;
import com.amazon.avod.media.MediaConsumptionEstimator;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.annotate.Positive;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playbackclient.config.DownloadQualityPreferenceConfig;
import com.amazon.avod.settings.DownloadQuality;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Maps SDK video formats onto the media consumption estimator and the download quality preference
 * config.
 */
public class DownloadSdkUtils {
    /**
     * Only formats in this set pass the first check in getDownloadBitsPerSecond; any other format
     * throws there.
     */
    private static final ImmutableSet<VideoFormat> SUPPORTED_FORMATS = ImmutableSet.copyOf(new VideoFormat[] {
        VideoFormat.HD_VIDEO,
        VideoFormat.SD_VIDEO });

    /**
     * Each resolution uses the minimum width and height of its band, so estimates are for the low
     * end of that band.
     */
    private static final VideoResolution mUhdVideoResolution = new VideoResolution(
        VideoResolution.ResolutionBand.ULTRA_HD.getMinWidth(),
        VideoResolution.ResolutionBand.ULTRA_HD.getMinHeight());
    private static final VideoResolution mHdVideoResolution = new VideoResolution(
        VideoResolution.ResolutionBand.HD.getMinWidth(),
        VideoResolution.ResolutionBand.HD.getMinHeight());
    private static final VideoResolution mSdVideoResolution = new VideoResolution(
        VideoResolution.ResolutionBand.SD.getMinWidth(),
        VideoResolution.ResolutionBand.SD.getMinHeight());

    /**
     * Gets the estimated download BPS for the supplied combination of quality and VideoFormat.
     * <p>
     * <b>WARNING:</b> <i>This method will throw an unchecked exception if the given Video Format isn't supported by
     * the SDK.</i>
     *
     * @param quality
     *            The quality to be used.
     * @param videoFormat
     *            The video format to be used.
     * @param deviceIdentity
     *            The DeviceIdentity for this device.
     * @return The estimated download BPS for the supplied combination of quality and VideoFormat.
     * @throws UnsupportedOperationException
     *             If the given VideoFormat is not supported by the SDK, or an HD format is requested on a device
     *             that cannot play HD.
     */
    @Positive
    public static int getDownloadBitsPerSecond(@Nonnull final MediaQuality quality,
                                               @Nonnull final VideoFormat videoFormat,
                                               @Nonnull final DeviceIdentity deviceIdentity
                                               ) throws UnsupportedOperationException {
        Preconditions.checkNotNull(quality, "quality");
        Preconditions.checkNotNull(videoFormat, "videoFormat");
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");

        // This check runs before the HD check, so an unsupported format throws even on an
        // HD-capable device.
        if (!SUPPORTED_FORMATS.contains(videoFormat)) {
            throw new UnsupportedOperationException("Device does not support the requested video format");
        }

        boolean isHdFormat = false;
        // SD is the default; the branches below switch to a higher band and mark it as HD.
        VideoResolution resolution = mSdVideoResolution;

        if (videoFormat == VideoFormat.UHD_VIDEO) {
            resolution = mUhdVideoResolution;
            isHdFormat = true;
        } else if (videoFormat == VideoFormat.HD_VIDEO) {
            resolution = mHdVideoResolution;
            isHdFormat = true;
        }

        // HD formats also require the device to be able to play HD.
        if (isHdFormat && !DeviceCapabilityConfig.getInstance().canPlayHD(deviceIdentity)) {
            throw new UnsupportedOperationException("Device does not support HD playback");
        }

        // The codec is fixed to "AVC1", and the estimate is truncated to an int.
        return (int) MediaConsumptionEstimator.getInstance().getEstimatedDownloadBitrate(quality, resolution,
            "AVC1");
    }

    /**
     * Gets the preferred download quality from the download quality preference config.
     *
     * @return The preferred download quality.
     */
    public static DownloadQuality getPreferredDownloadQuality() {
        final DownloadQualityPreferenceConfig config = DownloadQualityPreferenceConfig.getInstance();
        return config.getDownloadQuality();
    }

    /**
     * Gets the user's preferred download quality from the download quality preference config, using the given
     * quality as a fallback.
     *
     * @param playableQuality A playable quality value for the stream, used as a fallback option.
     * @return The best-fit download quality for this type of stream.
     */
    public static DownloadQuality getUserPreferredDownloadQuality(final DownloadQuality playableQuality) {
        final DownloadQualityPreferenceConfig config = DownloadQualityPreferenceConfig.getInstance();
        // The fallback is the playable quality passed in.
        return config.getDownloadQualityWithFallback(playableQuality);
    }
}
