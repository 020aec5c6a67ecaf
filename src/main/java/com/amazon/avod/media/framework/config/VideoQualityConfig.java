package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.util.DataUnit;

import java.util.Locale;

/**
 * Server Side Configurations for Video Quality
 */
public class VideoQualityConfig extends MediaConfigBase {

    /**
     * Configuration Key to limit available video renditions
     */
    private final ConfigurationValue<Integer> mMaxBandwidth;

    private final ConfigurationValue<Integer> mMaxBandwidthHistoryCount;

    /**
     * Configuration Key for defining the highest playable bitrate. Playable bitrates are treated as
     * absolute strict inclusive upper limits of which value is the highest playable bitrate. No
     * bitrate greater than this value would ever be played.
     */
    private final ConfigurationValue<Integer> mHighestPlayableBitrate;


    /**
     * Configuration Key for defining the lowest playable bitrate. Playable bitrates are treated
     * as absolute strict inclusive lower limits so for example if the value is 1000, that means
     * there the video renditions less than 1000 bps would be never played.
     */
    private final ConfigurationValue<Integer> mLowestPlayableBitrate;

    /**
     * The maximum vertical resolution for videos that can be played back.
     */
    private final ConfigurationValue<Integer> mMaximumPlayableVerticalResolution;

    /**
     * The minimum vertical resolution for videos that can be played back.
     */
    private final ConfigurationValue<Integer> mMinimumPlayableVerticalResolution;

    /**
     * The maximum horizontal resolution for videos that can be played back.
     */
    private final ConfigurationValue<Integer> mMaximumPlayableHorizontalResolution;

    /**
     * The minimum horizontal resolution for videos that can be played back.
     */
    private final ConfigurationValue<Integer> mMinimumPlayableHorizontalResolution;

    /**
     * Default maximum playable video bitrate for x-hd.
     */
    private static final int DEFAULT_MAX_HD_PLAYABLE_BITRATE = 10000000;//10Mbps

    /**
     * Default maximum playable video bitrate for x-uhd.
     */
    private static final int DEFAULT_MAX_UHD_PLAYABLE_BITRATE = 15000000;//15Mbps

    /**
     * Values are built here rather than in field initializers so that defaults can use the
     * device's screen size. Every key is prefix plus suffix, e.g. prefix "p" reads
     * "p_maxBandWidth", so instances with different prefixes keep separate settings.
     */
    protected VideoQualityConfig(final DeviceConfiguration deviceConfiguration, final String prefix) {
        // toBits returns a float; the int cast drops any fraction.
        mMaxBandwidth =
            newIntConfigValue(prefix + "_maxBandWidth", (int) DataUnit.MEGABYTES.toBits(2.0f));

        // Default is 10.
        mMaxBandwidthHistoryCount =
            newIntConfigValue(prefix + "_maxBandwidthHistoryCount", 10);

        // Formats to "HD_HEVC:10000000;HD:10000000;HDR:10000000;UHD_HDR:15000000", with 10000000
        // as the fallback. Locale.US keeps the digits ASCII so the string parses the same on every
        // device locale. asConfigValue exposes the result as a plain ConfigurationValue of
        // Integer.
        mHighestPlayableBitrate =
            new WhitelistBlacklistAvailabilityProfileConfig<>(
                    prefix + "_highestPlayableBitrate",
                    ThirdPartyConfigurationProfile.getInstance(),
                    String.format(Locale.US, "HD_HEVC:%d;HD:%d;HDR:%d;UHD_HDR:%d",
                            DEFAULT_MAX_HD_PLAYABLE_BITRATE,
                            DEFAULT_MAX_HD_PLAYABLE_BITRATE,
                            DEFAULT_MAX_HD_PLAYABLE_BITRATE,
                            DEFAULT_MAX_UHD_PLAYABLE_BITRATE),
                    DEFAULT_MAX_HD_PLAYABLE_BITRATE,
                    ProfileConfigParser.IntProfileResultParser.getResultParser(),
                    false
            ).asConfigValue();

        // 0 sets no lower bitrate limit, since bitrates are non-negative.
        mLowestPlayableBitrate =
            newIntConfigValue(prefix + "_lowestPlayableBitrate", 0);

        // Only the last profile gets the ULTRA_HD height; the other three take the HD_1080P
        // height. The fallback is the screen height passed in at construction, so it does not
        // follow any later change.
        mMaximumPlayableVerticalResolution =
                new WhitelistBlacklistAvailabilityProfileConfig<>(
                        prefix + "_maximumPlayableVerticalResolution",
                        ThirdPartyConfigurationProfile.getInstance(),
                        String.format(Locale.US, "HD_HEVC:%d;HD:%d;HDR:%d;UHD_HDR:%d",
                                VideoResolution.ResolutionBand.HD_1080P.getMinHeight(),
                                VideoResolution.ResolutionBand.HD_1080P.getMinHeight(),
                                VideoResolution.ResolutionBand.HD_1080P.getMinHeight(),
                                VideoResolution.ResolutionBand.ULTRA_HD.getMinHeight()),
                        deviceConfiguration.getScreenHeight(),
                        ProfileConfigParser.IntProfileResultParser.getResultParser(),
                        false
                ).asConfigValue();

        // Default 0 sets no lower bound.
        mMinimumPlayableVerticalResolution =
            newIntConfigValue(prefix + "_minimumPlayableVerticalResolution", 0);

        // Same pattern as the vertical limit, using widths, with the screen width as the fallback.
        mMaximumPlayableHorizontalResolution =
                new WhitelistBlacklistAvailabilityProfileConfig<>(
                        prefix + "_maximumPlayableHorizontalResolution",
                        ThirdPartyConfigurationProfile.getInstance(),
                        String.format(Locale.US, "HD_HEVC:%d;HD:%d;HDR:%d;UHD_HDR:%d",
                                VideoResolution.ResolutionBand.HD_1080P.getMinWidth(),
                                VideoResolution.ResolutionBand.HD_1080P.getMinWidth(),
                                VideoResolution.ResolutionBand.HD_1080P.getMinWidth(),
                                VideoResolution.ResolutionBand.ULTRA_HD.getMinWidth()),
                        deviceConfiguration.getScreenWidth(),
                        ProfileConfigParser.IntProfileResultParser.getResultParser(),
                        false
                ).asConfigValue();

        mMinimumPlayableHorizontalResolution =
            newIntConfigValue(prefix + "_minimumPlayableHorizontalResolution", 0);

    }

    /**
     * Returns the profile-resolved limit; per the field doc, no bitrate above it is ever played.
     */
    public int getHighestPlayableBitrate() {
        return mHighestPlayableBitrate.getValue();
    }

    public int getLowestPlayableBitrate() {
        return mLowestPlayableBitrate.getValue();
    }

    public int getMaxBandwidth() {
        return mMaxBandwidth.getValue();
    }

    public int getMaxBandwidthHistoryCount() {
        return mMaxBandwidthHistoryCount.getValue();
    }

    public int getMaximumPlayableHorizontalResolution() {
        return mMaximumPlayableHorizontalResolution.getValue();
    }

    public int getMaximumPlayableVerticalResolution() {
        return mMaximumPlayableVerticalResolution.getValue();
    }

    public int getMinimumPlayableHorizontalResolution() {
        return mMinimumPlayableHorizontalResolution.getValue();
    }

    public int getMinimumPlayableVerticalResolution() {
        return mMinimumPlayableVerticalResolution.getValue();
    }
}
