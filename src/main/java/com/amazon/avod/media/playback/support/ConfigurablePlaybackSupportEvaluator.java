/*
 * Answers playback-capability questions for a renderer scheme by combining device-wide
 * configuration with that scheme's capability detector. The nested config class reads HD and UHD
 * capability and profile-based HDR and HEVC availability for the current device identity. The
 * evaluator ANDs each of these with the detector's own answer, so a feature is reported only when
 * both allow it. Queries with no config side (support info, HDR formats, Dolby Digital Plus,
 * multi-key decryption) go straight to the detector. The codec override depends on isHevcSupported
 * and returns either a fixed HEVC list or the configured list.
 */
package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.config.DeviceCapabilityConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityProfileConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.service.PlaybackResourceServiceConstants;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

public class ConfigurablePlaybackSupportEvaluator implements PlaybackSupportEvaluator {
    @VisibleForTesting
    static class PlaybackSupportConfig extends MediaConfigBase {
        private static final String AVC_OVERRIDE = "H264";
        /**
         * Semicolon-delimited list from configuration; when the key is unset it falls back to a
         * one-entry list holding the AVC name.
         */
        private final ConfigurationValue<List<String>> mDeviceVideoCodecOverride =
                newSemicolonDelimitedStringListConfigurationValue(
                        "prs_DeviceVideoCodecOverride", new String[] {AVC_OVERRIDE});
        /**
         * Falls back to an empty list unless the key is configured.
         */
        private final ConfigurationValue<List<String>> mDeviceBitrateAdaptationsOverride =
                newSemicolonDelimitedStringListConfigurationValue(
                        "prs_DeviceBitrateAdaptationsOverride_2", new String[0]);
        /**
         * The default string maps third-party profile names to availability: HDR and UHD_HDR are
         * on, HD_HEVC and HD are off.
         */
        private final WhitelistBlacklistAvailabilityConfig mIsHdrEnabled =
                new WhitelistBlacklistAvailabilityProfileConfig<>("isHdrEnabled",
                        ThirdPartyConfigurationProfile.getInstance(),
                        "HD_HEVC:false;HD:false;HDR:true;UHD_HDR:true",
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        false);
        /**
         * The same scheme as HDR, but the default is built from the profile-name constants, giving
         * e.g. "HD_HEVC:true;HD:false;HDR:true;UHD_HDR:true;..." and turning HEVC off for HD and
         * the software PlayReady SD profile.
         */
        private final WhitelistBlacklistAvailabilityConfig mIsHevcEnabled =
                new WhitelistBlacklistAvailabilityProfileConfig<>("isHevcEnabled",
                        ThirdPartyConfigurationProfile.getInstance(),
                        String.format("%s:%s;%s:%s;%s:%s;%s:%s;%s:%s",
                                ThirdPartyProfileName.HD_HEVC, true,
                                ThirdPartyProfileName.HD, false,
                                ThirdPartyProfileName.HDR, true,
                                ThirdPartyProfileName.UHD_HDR, true,
                                ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY, false),
                        false,
                        ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                        false);
        private final DeviceCapabilityConfig mDeviceCapabilityConfig = Preconditions.checkNotNull(
                DeviceCapabilityConfig.getInstance(), "deviceCapabilityConfig");
        private final DeviceIdentity mDeviceIdentity = Preconditions.checkNotNull(
                MediaSystemSharedDependencies.getInstance().getDeviceIdentity(), "deviceIdentity");
        
        private PlaybackSupportConfig() {
        }
        
        /**
         * @return The singleton instance of {@link PlaybackSupportConfig}
         */
        public static PlaybackSupportConfig getInstance() {
            return SingletonHolder.INSTANCE; 
        }
        
        public List<String> getDeviceBitrateAdaptationsOverride() {
            return mDeviceBitrateAdaptationsOverride.getValue();
        }
        
        public List<String> getDeviceVideoCodecOverride() {
            return mDeviceVideoCodecOverride.getValue();
        }

        /**
         * HD and UHD come from the device-capability config for this identity, not from the
         * profile availability strings.
         */
        public boolean isHdEnabled() {
            return mDeviceCapabilityConfig.canPlayHD(mDeviceIdentity);
        }

        public boolean isHdrEnabled() {
            return mIsHdrEnabled.isAvailableForDevice(mDeviceIdentity);
        }

        public boolean isHevcEnabled() {
            return mIsHevcEnabled.isAvailableForDevice(mDeviceIdentity);
        }
        
        public boolean isUhdEnabled() {
            return mDeviceCapabilityConfig.canPlayUltraHD(mDeviceIdentity);
        }
        
        private static final class SingletonHolder {

            /**
             * The JVM initializes this holder once, on first access from getInstance, so the
             * config and its dependencies are not touched before then.
             */
            public static final PlaybackSupportConfig INSTANCE = new PlaybackSupportConfig();
        }
    }
    
    private final PlaybackSupportConfig mConfig;
    private final RendererSchemeController mRendererSchemeController;

    /**
     * A fixed override returned whenever HEVC is supported; unlike the AVC list, it is not read
     * from configuration.
     */
    @VisibleForTesting
    final List<String> mHevcVideoCodecOverride = ImmutableList.of("H265");

    /**
     * Test entry point that takes the config directly; the injected constructor delegates here
     * with the singleton.
     */
    @VisibleForTesting
    ConfigurablePlaybackSupportEvaluator(@Nonnull final PlaybackSupportConfig config,
            @Nonnull final RendererSchemeController rendererSchemeController) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
    }
    
    @Inject
    public ConfigurablePlaybackSupportEvaluator(@Nonnull final RendererSchemeController rendererSchemeController) {
        // Calling this triggers singleton creation if it hasn't happened yet, which requires the
        // device capability config and device identity to be in place.
        this(PlaybackSupportConfig.getInstance(), rendererSchemeController);
    }

    @Nonnull
    @VisibleForTesting
    DeviceCapabilityDetector getCapabilityDetector(@Nullable final RendererSchemeType rendererSchemeType) {
        // The second argument is passed as null. The scheme is resolved on every call rather than
        // cached, so each query below asks the controller again.
        return mRendererSchemeController.getRendererScheme(rendererSchemeType, null)
                .getCapabilityDetector();
    }
    
    @Nonnull
    @Override
    public List<String> getDeviceBitrateAdaptationsOverride(
            @Nullable final RendererSchemeType rendererSchemeType) {
        // The override is device-wide; the renderer scheme is not used.
        return mConfig.getDeviceBitrateAdaptationsOverride();
    }
    
    /**
     * Example: if the profile enables HEVC and the detector reports it, the result is [H265]. If
     * either is false, the configured list is returned, [H264] when unset.
     */
    @Nonnull
    @Override
    public List<String> getDeviceVideoCodecOverride(
            @Nullable final RendererSchemeType rendererSchemeType) {
        // HEVC-capable devices use the fixed HEVC override; others use the configured AVC override.
        return (isHevcSupported(rendererSchemeType))
                ? mHevcVideoCodecOverride
                : mConfig.getDeviceVideoCodecOverride();
    }

    @Nonnull
    @Override
    public PlaybackSupportInfo getPlaybackSupportInfo(
            @Nullable final RendererSchemeType rendererSchemeType) {
        // Comes from the detector alone, with no config gating.
        return getCapabilityDetector(rendererSchemeType).getPlaybackSupportInfo();
    }

    @Nonnull
    @Override
    public ImmutableList<PlaybackResourceServiceConstants.HdrFormat> getSupportedHdrFormats(
            @Nullable final RendererSchemeType rendererSchemeType) {
        return getCapabilityDetector(rendererSchemeType).getSupportedHdrFormats();
    }

    @Override
    public boolean isDolbyDigitalPlusSupported(@Nullable final RendererSchemeType rendererSchemeType) {
        return getCapabilityDetector(rendererSchemeType).isDolbyDigitalPlusSupported();
    }

    @Override
    public boolean isHdSupported(@Nullable final RendererSchemeType rendererSchemeType) {
        DLog.logf("REMOVE: Config hd enabled = " + mConfig.isHdEnabled());
        DLog.logf("REMOVE: Capability hd = " + getCapabilityDetector(rendererSchemeType).isHdSupported());
        DLog.logf("REMOVE: Hd supported = " + (mConfig.isHdEnabled() && getCapabilityDetector(rendererSchemeType).isHdSupported()));
        
        // A short-circuit AND: the detector's HD answer is consulted for the result only when
        // config enables HD.
        return mConfig.isHdEnabled() && getCapabilityDetector(rendererSchemeType).isHdSupported();
    }

    @Override
    public boolean isHdrSupported(@Nullable final RendererSchemeType rendererSchemeType) {
        // HDR needs both the profile flag and the detector. With the default detector it is always
        // false, whatever the profile says.
        return mConfig.isHdrEnabled() && getCapabilityDetector(rendererSchemeType).isHdrSupported();
    }
    
    @Override
    public boolean isHevcSupported(@Nullable final RendererSchemeType rendererSchemeType) {
        // This result also selects the codec override in getDeviceVideoCodecOverride, so changing
        // either flag changes which codec list is sent.
        return mConfig.isHevcEnabled() && getCapabilityDetector(rendererSchemeType).isHevcSupported();
    }

    @Override
    public boolean isMultiKeyDecryptionSupported(@Nullable final RendererSchemeType rendererSchemeType,
            @Nonnull final ContentType contentType) {
        // The content type is passed to the detector unchanged.
        return getCapabilityDetector(rendererSchemeType).isMultiKeyDecryptionSupported(contentType);
    }
    
    @Override
    public boolean isUhdSupported(@Nullable final RendererSchemeType rendererSchemeType) {
         // Uses the same AND rule as HD, with UHD capability taken from the device-capability
         // config.
         return mConfig.isUhdEnabled() && getCapabilityDetector(rendererSchemeType).isUhdSupported();
    }
}
