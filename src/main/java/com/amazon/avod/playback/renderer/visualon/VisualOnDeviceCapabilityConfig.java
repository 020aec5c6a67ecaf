package com.amazon.avod.playback.renderer.visualon;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class VisualOnDeviceCapabilityConfig extends MediaConfigBase {

    public static final VisualOnDeviceCapabilityConfig INSTANCE = new VisualOnDeviceCapabilityConfig();

    /**
     * Devices that have the VisualOn renderer blacklisted from running on them. The string here should represent the
     * unique identifier for the specified device type. This format is "Build.MANUFACTURER Build.MODEL". These
     * identifiers for any blacklisted devices must be placed into configuration in order to correctly blacklist the
     * device.
     */
    private final ConfigurationValue<Set<String>> mBlackList = newSemicolonDelimitedStringSetConfigurationValue(
            "renderer_blackListedDevices", new String[0]);

    /**
     * Architectures that that are supported by the VisualOn renderer. Supported architectures are expected to be passed
     * using the common name for the architecture (e.g., "arm", "mips").
     */
    private final ConfigurationValue<Set<String>> mSupportedArchitectures = newSemicolonDelimitedStringSetConfigurationValue(
            "renderer_supportedArchitectures", new String[] { "arm" });

    /**
     * Core frequency in MHz below which a single core device is considered to have limited capabilities.
     */
    private final ConfigurationValue<Integer> mLimitedCapabilityCoreFrequency = newIntConfigValue(
            "renderer_limitedCapabilityCoreFrequencyMHz", 0);

    /**
     * Audio codecs that are supported by the VisualOn renderer. The codecs should be passed with 4 character fourCC
     * codes if possible. Otherwise the codec name is acceptable.
     */
    private final ConfigurationValue<List<String>> mSupportedAudioCodecs = newSemicolonDelimitedStringListConfigurationValue(
            "playback_visualOnSupportedAudioCodecs",
            new String[] { AudioStreamType.AACH.getFourCC(), AudioStreamType.AACL.getFourCC() });

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private VisualOnDeviceCapabilityConfig() {
    }

    /**
     * @return the configurable audio codecs that are supported on Android platforms that support
     *         the VisualOn renderer.
     */
    public List<String> getDefaultSupportedAudioCodecs() {
        return mSupportedAudioCodecs.getValue();
    }

    /**
     * @return the threshold core frequency value in MHz that identifies a low capability device.
     */
    public int getLimitedCapabilityCoreFrequency() {
        return mLimitedCapabilityCoreFrequency.getValue();
    }

    /**
     * Given the unique identifier for a device, will determine if that device is blacklisted.
     *
     * @param deviceTypeInfo string containing the device info that is being checked for on the blacklist.
     * @return true if the device represented by {@code deviceTypeInfo} is on the blacklist, false if it is not.
     */
    public boolean isDeviceBlackListed(@Nonnull final String deviceTypeInfo) {
        return isDeviceBlackListed(deviceTypeInfo, mBlackList.getValue());
    }

    /**
     * Checks a passed device type string against a blacklist. Both the inputs must be non-null and the device type
     * string must be non-empty.
     *
     * @param deviceTypeInfo string representation of the device type that is being tested.
     * @param blackList the list of devices to check {@code deviceTypeInfo} against.
     * @return {@code true} if the device has been blacklisted.
     */
    @VisibleForTesting
    boolean isDeviceBlackListed(@Nonnull final String deviceTypeInfo, @Nonnull final Set<String> blackList) {
        Preconditions.checkNotNull(deviceTypeInfo);
        // An empty device string is rejected with IllegalArgumentException.
        Preconditions.checkArgument(!deviceTypeInfo.isEmpty());
        Preconditions.checkNotNull(blackList);

        for (final String target : blackList) {
            // Matching is exact and ignores case. Only the blacklist entry is trimmed;
            // deviceTypeInfo is compared as given.
            if (deviceTypeInfo.equalsIgnoreCase(target.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Given a certain hardware architecture, will determine if that architecture supports the VisualOn renderer.
     *
     * @param deviceArchitecture the {@link VisualOnCpuArchitecture} of a specific device.
     * @return true if the architecture represented by {@code deviceArchitecture} is supported by the VisualOn renderer.
     */
    public boolean isSupportedArchitecture(@Nonnull final VisualOnCpuArchitecture deviceArchitecture) {
        return isSupportedArchitecture(deviceArchitecture, mSupportedArchitectures.getValue());
    }

    /**
     * Checks a passed device architecture against a list of supported architectures. Both the inputs must be non-null.
     *
     * @param architecture the {@link VisualOnCpuArchitecture} of the device that is being tested.
     * @param supportedArchitectures the list of architectures to check {@code architecture} against.
     * @return {@code true} if the device architecture has been marked as a supported architecture.
     */
    @VisibleForTesting
    boolean isSupportedArchitecture(@Nonnull final VisualOnCpuArchitecture architecture,
            @Nonnull final Set<String> supportedArchitectures) {
        Preconditions.checkNotNull(architecture);
        Preconditions.checkNotNull(supportedArchitectures);

        final String architectureName = architecture.name();
        for (final String supportedArch : supportedArchitectures) {
            // Entries are trimmed and case is ignored, so " ARM" matches ARM. UNKNOWN matches only
            // when "unknown" is listed.
            if (architectureName.equalsIgnoreCase(supportedArch.trim())) {
                return true;
            }
        }

        return false;
    }
}
