/*
 * Holds the switches that govern how a renderer scheme is chosen, as a lazily created singleton.
 * Most switches are server-configurable booleans that are read on each getter call. Others combine
 * a flag with a device check: the emulator system property, a ChromeOS package feature, a weblab
 * treatment, or the device profile captured at construction. isAutoSchemeResolutionEnabled first
 * picks its gate, either the weblab or the per-device whitelist/blacklist config, depending on one
 * flag. It then excludes devices whose configured profile already counts as whitelisted, unless a
 * separate flag re-enables them.
 */
package com.amazon.avod.media.playback.support;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.content.Context;
import android.os.SystemProperties;

import com.amazon.avod.core.Framework;
import com.amazon.avod.experiments.MobileWeblab;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.WhitelistBlacklistAvailabilityConfig;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyProfileName;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.util.DLog;
import com.amazon.avod.weblabs.ActiveWeblabs;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Configuration values used for renderer scheme resolution.
 */
public class RendererSchemeResolverConfig extends MediaConfigBase {
    /*
     * Used in multi renderer scheme resolution only!
     */
    private final ConfigurationValue<Boolean> mIsMultiRendererSchemeResolutionEnabled;

    /**
     * Server-configurable flags, all defaulting to false.
     */
    private final ConfigurationValue<Boolean> mIsDisplayResolutionEvaluationEnabled;
    private final ConfigurationValue<Boolean> mIsDisplayToneMappingEvaluationEnabled;
    private final ConfigurationValue<Boolean> mIsHardwareAccelerationToggleEnabled;
    private final ConfigurationValue<Boolean> mIsMediaCodecBasicSanityEvaluationEnabled;

    /**
     * Feature name passed to PackageManager.hasSystemFeature by isChromeOs.
     */
    private static final String CHROME_OS_SYSTEM_FEATURE_NAME = "org.chromium.arc";
    private final ConfigurationValue<Boolean> mIsChromeOsDetectionEnabled;

    /**
     * System property read by isEmulator; the value "1" marks an emulator.
     */
    private static final String EMULATOR_SYSTEM_PROPERTY = "ro.kernel.qemu";
    private final ConfigurationValue<Boolean> mIsEmulatorSupportEnabled;
    /**
     * Captured once when the singleton is built; isAlreadyWhitelisted always uses this captured
     * value, so later profile changes do not affect it.
     */
    private final ThirdPartyProfileName mProfileAsPerConfig;

    /*
     * Used in multi renderer scheme resolution when mIsAutoSchemeResolutionWeblabEnabled==false!
     * Check this config value via isAutoSchemeResolutionEnabled().
     */
    private final ConfigurationValue<Boolean> mIsAutoSchemeResolutionWeblabEnabled;
    /**
     * Per-device availability gate, default false, consulted only when the weblab flag is off.
     */
    private final WhitelistBlacklistAvailabilityConfig mIsAutoSchemeResolutionEnabled;
    private final ConfigurationValue<Boolean> mIsAutoSchemeResolutionEnabledForWhitelistedDevices;

    /**
     * Private, so the only instance is the one SingletonHolder creates.
     */
    private RendererSchemeResolverConfig() {
        mIsMultiRendererSchemeResolutionEnabled = newBooleanConfigValue("playback_isMultiRendererSchemeResolutionEnabled", true);

        mIsDisplayResolutionEvaluationEnabled = newBooleanConfigValue("playback_isDisplayResolutionEvaluationEnabled", false, ConfigType.SERVER);
        mIsDisplayToneMappingEvaluationEnabled = newBooleanConfigValue("playback_isDisplayToneMappingEvaluationEnabled", false, ConfigType.SERVER);
        mIsHardwareAccelerationToggleEnabled = newBooleanConfigValue("playback_isHardwareAccelerationToggleEnabled", false, ConfigType.SERVER);
        mIsMediaCodecBasicSanityEvaluationEnabled = newBooleanConfigValue("playback_isMediaCodecBasicSanityEvaluationEnabled", false, ConfigType.SERVER);

        mIsChromeOsDetectionEnabled = newBooleanConfigValue("playback_isChromeOsDetectionEnabled", true, ConfigType.SERVER);

        mIsEmulatorSupportEnabled = newBooleanConfigValue("playback_isEmulatorSupportEnabled", false, ConfigType.SERVER);
        /*
         * The configured device profile; any profile other than SD or SD_MEDIACODEC_SOFTWARE_PLAYREADY counts as already whitelisted.
         */
        mProfileAsPerConfig = ThirdPartyProfileName.fromProfileString(
                ThirdPartyConfigurationProfile.getInstance().getDeviceProfileName());

        // Chooses the weblab, rather than the device availability config, as the gate in
        // isAutoSchemeResolutionEnabled.
        mIsAutoSchemeResolutionWeblabEnabled = newBooleanConfigValue("playback_mIsAutoSchemeResolutionWeblabEnabled", false, ConfigType.SERVER);
        mIsAutoSchemeResolutionEnabled = new WhitelistBlacklistAvailabilityConfig("playback_isAutoSchemeResolutionEnabled", false);
        // Re-enables scheme resolution for already whitelisted devices.
        mIsAutoSchemeResolutionEnabledForWhitelistedDevices = newBooleanConfigValue(
                "playback_isAutoSchemeResolutionEnabledForWhitelistedDevices", false, ConfigType.SERVER);
    }

    public static RendererSchemeResolverConfig getInstance() {
        // SingletonHolder is initialized on the first call, and JVM class initialization builds
        // INSTANCE exactly once even under concurrent calls.
        return SingletonHolder.INSTANCE;
    }

    private boolean isAlreadyWhitelisted() {
        // A null profile, SD or SD_MEDIACODEC_SOFTWARE_PLAYREADY gives false; any other profile
        // gives true.
        return mProfileAsPerConfig != null && mProfileAsPerConfig != ThirdPartyProfileName.SD && mProfileAsPerConfig != ThirdPartyProfileName.SD_MEDIACODEC_SOFTWARE_PLAYREADY;
     }

    public boolean isAutoSchemeResolutionEnabled() {
        boolean autoSchemeResolutionEnabled;
        if (mIsAutoSchemeResolutionWeblabEnabled.getValue()) {
            final MobileWeblab weblab = ActiveWeblabs.getClientSdkWeblabs()
                    .get("AIVPLAYERS_AUTO_SCHEME_RESOLUTION_233986");
            // A missing weblab counts as disabled, as does treatment C; any other treatment
            // enables it.
            autoSchemeResolutionEnabled = weblab != null && weblab.getCurrentTreatment() != WeblabTreatment.C;
        } else {
            autoSchemeResolutionEnabled = mIsAutoSchemeResolutionEnabled.isAvailableForDevice(AndroidDeviceIdentity.getInstance());
        }

        if (autoSchemeResolutionEnabled) {
            // Example: if the gate is open and the profile is SD, the result is true. If the gate
            // is open, the profile is any other non-null value and the override flag is false, the
            // result is false.
            if (!isAlreadyWhitelisted() || mIsAutoSchemeResolutionEnabledForWhitelistedDevices.getValue()) {
                return true;
            }
        }
        return false;
    }

    public boolean isChromeOs(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        boolean isChromeOs;
        try {
            // Any exception from the package manager is logged and treated as not ChromeOS, so
            // callers always get a boolean.
            isChromeOs = context.getPackageManager().hasSystemFeature(CHROME_OS_SYSTEM_FEATURE_NAME);
        } catch (final Exception e) {
            isChromeOs = false;
            DLog.warnf("Failed to detect if we are on ChromeOS: %s", e);
        }
        return isChromeOs;
    }

    public boolean isChromeOsDetectionEnabled() {
        return mIsChromeOsDetectionEnabled.getValue();
    }

    public boolean isDisplayResolutionEvaluationEnabled() {
        return mIsDisplayResolutionEvaluationEnabled.getValue();
    }

    public boolean isDisplayToneMappingEvaluationEnabled() {
        return mIsDisplayToneMappingEvaluationEnabled.getValue();
    }

    public boolean isEmulator() {
        final String SYSTEM_PROP_EMULATOR_FLAG = "1";
        // A missing property yields "unknown", which is not "1". An emulator also only counts when
        // the debug configuration or the server flag allows it.
        return SystemProperties.get(EMULATOR_SYSTEM_PROPERTY, "unknown").equals(SYSTEM_PROP_EMULATOR_FLAG) &&
                (Framework.isDebugConfigurationEnabled() || mIsEmulatorSupportEnabled.getValue());
    }

    public boolean isHardwareAccelerationToggleEnabled() {
        return mIsHardwareAccelerationToggleEnabled.getValue();
    }

    public boolean isMediaCodecBasicSanityEvaluationEnabled() {
        return mIsMediaCodecBasicSanityEvaluationEnabled.getValue();
    }

    public boolean isMultiRendererSchemeResolutionEnabled() {
        // A recognized emulator turns multi-scheme resolution off regardless of the configured
        // flag.
        return !isEmulator() && mIsMultiRendererSchemeResolutionEnabled.getValue();
    }

    private static final class SingletonHolder {
        public static final RendererSchemeResolverConfig INSTANCE = new RendererSchemeResolverConfig();
    }
}
