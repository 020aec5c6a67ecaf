/*
 * Answers device capability questions for playback and audio. The three HD tiers are decided per
 * device by whitelist/blacklist availability configs, and four feature flags are read from server
 * config values with fixed defaults. A nested holder class creates the single shared instance, and
 * a package-private constructor lets tests supply the availability configs.
 */
package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Operates like 'hasFeature', but for a configuration that may differ between devices and regions.
 */
@javax.inject.Singleton
@Deprecated
public class DeviceCapabilityConfig  extends ConfigBase {

    /**
     * Each tier is checked against a DeviceIdentity through isAvailableForDevice.
     */
    private final WhitelistBlacklistAvailabilityConfig mCanPlayHD;
    private final WhitelistBlacklistAvailabilityConfig mCanPlay1080pHD;
    private final WhitelistBlacklistAvailabilityConfig mCanPlayUltraHD;
    /**
     * These server flags are created in the constructor rather than injected, so the test
     * constructor creates them too.
     */
    private final ConfigurationValue<Boolean> mSupportsDolby5dot1;
    private final ConfigurationValue<Boolean> mIsDDPlusWithAtmosSupported;
    private final ConfigurationValue<Boolean> mSupportsWANStreaming;
    private final ConfigurationValue<Boolean> mSupportsDownloading;

    /**
     * The JVM initializes this holder when getInstance first touches it, which creates the
     * instance once.
     */
    private static class Singleton {
        private static DeviceCapabilityConfig INSTANCE = new DeviceCapabilityConfig();
    }

    /**
     * Each tier uses the third-party profile, a boolean result parser and a default string of
     * profile:value pairs. HD and 1080p default to true for all four listed profiles, while Ultra
     * HD defaults to true only for UHD_HDR.
     */
    private DeviceCapabilityConfig() {
        this(
                /* canPlayHD */ new WhitelistBlacklistAvailabilityProfileConfig(
                    "canPlayHD",
                    ThirdPartyConfigurationProfile.getInstance(),
                    "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                    false,
                    ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                    false
                ),
                /* canPlay1080pHD */ new WhitelistBlacklistAvailabilityProfileConfig(
                    "canPlay1080pHD",
                    ThirdPartyConfigurationProfile.getInstance(),
                    "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                    false,
                    ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                    false
                ),
                /* canPlayUltraHD */ new WhitelistBlacklistAvailabilityProfileConfig(
                    "canPlayUltraHD",
                    ThirdPartyConfigurationProfile.getInstance(),
                    "HD_HEVC:false;HD:false;HDR:false;UHD_HDR:true",
                    false,
                    ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                    false
                )
        );
    }

    /**
     * Only the three availability configs are injectable; the four flags still come from
     * ConfigBase under the fixed namespace.
     */
    @VisibleForTesting
    DeviceCapabilityConfig(@Nonnull final WhitelistBlacklistAvailabilityConfig canPlayHD,
                           @Nonnull final WhitelistBlacklistAvailabilityConfig canPlay1080pHD,
                           @Nonnull final WhitelistBlacklistAvailabilityConfig canPlayUltraHD) {
        super("com.amazon.avod.config.DeviceCapabilityConfig");
        mCanPlayHD = Preconditions.checkNotNull(canPlayHD);
        mCanPlay1080pHD = Preconditions.checkNotNull(canPlay1080pHD);
        mCanPlayUltraHD = Preconditions.checkNotNull(canPlayUltraHD);
        // The defaults are Dolby 5.1 and Atmos off, WAN streaming and downloading on, each
        // applying when no server value is set.
        mSupportsDolby5dot1 = newBooleanConfigValue("supportsDolby5dot1", false, ConfigType.SERVER);
        mIsDDPlusWithAtmosSupported = newBooleanConfigValue("audio_isDolbyDigitalPlusWithAtmosSupported", false, ConfigType.SERVER);
        mSupportsWANStreaming = newBooleanConfigValue("isWANStreamingSupported", true, ConfigType.SERVER);
        mSupportsDownloading = newBooleanConfigValue("supportsDownloading", true, ConfigType.SERVER);
    }

    public static final DeviceCapabilityConfig getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * @return {@code true} if the given user's device can play 1080p HD content.
     */
    public boolean canPlay1080pHD(final @Nonnull DeviceIdentity deviceIdentity) {
        // A null identity throws NullPointerException before the availability config is consulted;
        // the two tier checks below do the same.
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        return mCanPlay1080pHD.isAvailableForDevice(deviceIdentity);
    }

    /**
     * @return {@code true} if the given user's device can play HD content.
     */
    public boolean canPlayHD(final @Nonnull DeviceIdentity deviceIdentity) {
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        return mCanPlayHD.isAvailableForDevice(deviceIdentity);
    }

    /**
     * @return {@code true} if the given user's device can play Ultra HD content.
     */
    public boolean canPlayUltraHD(final @Nonnull DeviceIdentity deviceIdentity) {
        Preconditions.checkNotNull(deviceIdentity, "deviceIdentity");
        return mCanPlayUltraHD.isAvailableForDevice(deviceIdentity);
    }

    /**
     * A device-wide flag read from the server value; unlike the HD tiers, it takes no device
     * identity.
     */
    public boolean isDolbyDigitalPlusWithAtmosSupported() {
        return mIsDDPlusWithAtmosSupported.getValue();
    }

    /**
     * @return {@code true} if the device supports Dolby 5.1.
     */
    public boolean supportsDolby51() {
        return mSupportsDolby5dot1.getValue();
    }

    /**
     * @return {@code true} if downloading is supported, {@code false} if not; defaults to {@code true}.
     */
    public boolean supportsDownloading() {
        return mSupportsDownloading.getValue();
    }

    /**
     * @return {@code true} if WAN (over cell) streaming is supported, otherwise {@code false}; defaults to
     * {@code true}.
     */
    public boolean supportsWANStreaming() {
        return mSupportsWANStreaming.getValue();
    }

}
