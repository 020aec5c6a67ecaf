package com.amazon.avod.media.playback.internal.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server settings that turn the media quality a user picked (best, better, good, data saver...)
 * into bitrate caps for streaming, downloading and caching, and into estimates of data use.
 * A video cap is the cap of the quality, lowered to the ceiling of the largest resolution band
 * the device may play. All bitrates are in bits per second.
 */
public class MediaQualityConfig extends MediaConfigBase {
    public static final MediaQualityConfig INSTANCE = new MediaQualityConfig();

    /**
     * The usages a video cap can be asked for.
     */
    private enum Usage {
        STREAMING,
        DOWNLOAD,
        CACHING
    }

    private final ImmutableMap<Usage, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> mVideoBitrateCaps;
    private final ImmutableMap<VideoResolution.ResolutionBand, ConfigurationValue<Integer>> mResolutionBandCeilings;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Integer>> mAudioBitrateCaps;
    private final ImmutableMap<MediaQuality, ConfigurationValue<Float>> mBitsPerSecondOverheadFactors;
    private final ConfigurationValue<Integer> mStereoAudioBitrate;
    private final ConfigurationValue<Integer> mSurroundAudioBitrate;
    private final ConfigurationValue<Float> mDataConsumptionOverheadFactor;
    private final ConfigurationValue<MediaQuality> mLiveCacheQualityCapPrePlayerBind;

    private MediaQualityConfig() {
        final ImmutableMap.Builder<Usage, ImmutableMap<MediaQuality, ConfigurationValue<Integer>>> videoCaps =
                ImmutableMap.builder();
        for (final Usage usage : Usage.values()) {
            final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> caps = ImmutableMap.builder();
            for (final MediaQuality quality : MediaQuality.values()) {
                caps.put(quality, newIntConfigValue(
                        String.format(Locale.US, "mediaQuality_%s_%s_maxVideoBitrate",
                                usage.name().toLowerCase(Locale.US), quality.name().toLowerCase(Locale.US)),
                        defaultVideoBitrateCap(quality)));
            }
            videoCaps.put(usage, caps.build());
        }
        mVideoBitrateCaps = videoCaps.build();

        mResolutionBandCeilings = ImmutableMap.<VideoResolution.ResolutionBand, ConfigurationValue<Integer>>builder()
                .put(VideoResolution.ResolutionBand.SUB_SD,
                        newIntConfigValue("mediaQuality_subSdMaxVideoBitrate", 1_000_000))
                .put(VideoResolution.ResolutionBand.SD,
                        newIntConfigValue("mediaQuality_sdMaxVideoBitrate", 2_500_000))
                .put(VideoResolution.ResolutionBand.HD,
                        newIntConfigValue("mediaQuality_hdMaxVideoBitrate", 10_000_000))
                .put(VideoResolution.ResolutionBand.ULTRA_HD,
                        newIntConfigValue("mediaQuality_uhdMaxVideoBitrate", Integer.MAX_VALUE))
                .build();

        final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Integer>> audioCaps = ImmutableMap.builder();
        final ImmutableMap.Builder<MediaQuality, ConfigurationValue<Float>> overheads = ImmutableMap.builder();
        for (final MediaQuality quality : MediaQuality.values()) {
            final String qualityName = quality.name().toLowerCase(Locale.US);
            audioCaps.put(quality, newIntConfigValue(
                    String.format(Locale.US, "mediaQuality_%s_maxAudioBitrate", qualityName),
                    defaultAudioBitrateCap(quality)));
            overheads.put(quality, newFloatConfigValue(
                    String.format(Locale.US, "mediaQuality_%s_bitsPerSecondOverheadFactor", qualityName), 0.0f));
        }
        mAudioBitrateCaps = audioCaps.build();
        mBitsPerSecondOverheadFactors = overheads.build();

        mStereoAudioBitrate = newIntConfigValue("mediaQuality_stereoAudioBitrate", 128_000);
        mSurroundAudioBitrate = newIntConfigValue("mediaQuality_surroundAudioBitrate", 640_000);
        mDataConsumptionOverheadFactor = newFloatConfigValue("mediaQuality_dataConsumptionOverheadFactor", 0.1f);
        mLiveCacheQualityCapPrePlayerBind = newEnumConfigValue("mediaQuality_liveCacheQualityCapPrePlayerBind",
                MediaQuality.LOW, MediaQuality.class);
    }

    /**
     * Default video caps; HIGHEST is unrestricted and each lower quality roughly halves the cap.
     */
    private static int defaultVideoBitrateCap(@Nonnull final MediaQuality quality) {
        switch (quality) {
            case HIGHEST:
                return Integer.MAX_VALUE;
            case HIGH:
                return 6_000_000;
            case MEDIUM:
                return 3_000_000;
            case LOW:
                return 1_500_000;
            case LOWEST:
            default:
                return 600_000;
        }
    }

    /**
     * Default audio caps; the two best qualities allow surround audio.
     */
    private static int defaultAudioBitrateCap(@Nonnull final MediaQuality quality) {
        switch (quality) {
            case HIGHEST:
            case HIGH:
                return 640_000;
            case MEDIUM:
                return 192_000;
            case LOW:
                return 128_000;
            case LOWEST:
            default:
                return 64_000;
        }
    }

    private int getVideoBitrateCap(@Nonnull final Usage usage,
                                   @Nullable final MediaQuality mediaQuality,
                                   @Nullable final VideoResolution maxResolution) {
        // No quality picked yet (BitrateFilter passes null until one is set): no quality cap.
        final int qualityCap = mediaQuality == null ? Integer.MAX_VALUE : mVideoBitrateCaps.get(usage).get(mediaQuality).getValue();
        if (maxResolution == null) {
            return qualityCap;
        }
        final ConfigurationValue<Integer> ceiling = mResolutionBandCeilings.get(maxResolution.getResolutionBand());
        // An unknown band puts no ceiling on the quality's cap.
        return ceiling == null ? qualityCap : Math.min(qualityCap, ceiling.getValue());
    }

    /**
     * @param mediaQuality the quality the user picked, or null while none is picked (no quality cap)
     * @param maxResolution the largest resolution the device may play, if known
     * @param fourCC the video codec of the stream
     * @return the highest video bitrate to stream
     */
    public int getVideoStreamingBitrateCap(@Nullable final MediaQuality mediaQuality,
                                           @Nullable final VideoResolution maxResolution,
                                           @Nullable final String fourCC) {
        return getVideoBitrateCap(Usage.STREAMING, mediaQuality, maxResolution);
    }

    /**
     * @return the highest video bitrate to download, with the same arguments as the streaming cap
     */
    public int getVideoDownloadBitrateCap(@Nonnull final MediaQuality mediaQuality,
                                          @Nullable final VideoResolution maxResolution,
                                          @Nullable final String fourCC) {
        return getVideoBitrateCap(Usage.DOWNLOAD, mediaQuality, maxResolution);
    }

    /**
     * @return the highest video bitrate to cache ahead of playback, with the same arguments as the
     *         streaming cap
     */
    public int getVideoCachingBitrateCap(@Nonnull final MediaQuality mediaQuality,
                                         @Nullable final VideoResolution maxResolution,
                                         @Nullable final String fourCC) {
        return getVideoBitrateCap(Usage.CACHING, mediaQuality, maxResolution);
    }

    /**
     * @return the highest audio bitrate for the quality
     */
    public int getAudioBitrateCap(@Nonnull final MediaQuality mediaQuality) {
        Preconditions.checkNotNull(mediaQuality, "mediaQuality");
        return mAudioBitrateCaps.get(mediaQuality).getValue();
    }

    /**
     * @param isSurround whether the audio is surround rather than stereo
     * @return the typical bitrate of such audio, for estimates of data use
     */
    public int getAudioBitrate(final boolean isSurround) {
        return isSurround ? mSurroundAudioBitrate.getValue() : mStereoAudioBitrate.getValue();
    }

    /**
     * @return the share of the media bitrate spent on top of it (manifests, headers, retries)
     */
    public double getDataConsumptionOverheadFactor() {
        return mDataConsumptionOverheadFactor.getValue();
    }

    /**
     * @return the further share of bits per second a download of the quality uses
     */
    public double getBitsPerSecondOverheadFactor(@Nonnull final MediaQuality mediaQuality) {
        Preconditions.checkNotNull(mediaQuality, "mediaQuality");
        return mBitsPerSecondOverheadFactors.get(mediaQuality).getValue();
    }

    /**
     * @return the quality that cached live sessions are held to until a player binds to them
     */
    @Nonnull
    public MediaQuality getLiveCacheQualityCapPrePlayerBind() {
        return mLiveCacheQualityCapPrePlayerBind.getValue();
    }
}
