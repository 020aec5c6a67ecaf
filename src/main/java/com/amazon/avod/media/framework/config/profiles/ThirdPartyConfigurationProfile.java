package com.amazon.avod.media.framework.config.profiles;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.internal.JacksonJsonConfigurationValue;

import android.os.Build;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p>
 * Represents the configuration profile name used to determine the set of capabilities supported
 * by the current device, codec and framework.  This profile is used to query the playback third
 * party configuration to determine what values should be used for various settings.  You can
 * override the profile that gets used if you need to test a certain set of configuration or
 * work around a device-specific issue as needed.
 * </p><p>
 * Note: The current implementation is hard-coded to behave correctly at runtime based only on
 * the current runtime version, API level, and manufacturer/model of the device.
 * </p>
 */
public class ThirdPartyConfigurationProfile implements ConfigurationProfile {
    private static final ThirdPartyConfigurationProfile INSTANCE = new ThirdPartyConfigurationProfile();

    private final Map<String, String> mConfigCaptureMap = new HashMap<String, String>();
    @Nullable
    private String mProfileName;
    @Nullable
    private ThirdPartyProfileName mOverrideProfileName;
    private JacksonJsonConfigurationValue<ThirdPartyProfile> mThirdPartyProfileConfigValue;

    /**
     * Gets the singleton instance of this class
     * @return The instance of this class
     */
    public static ThirdPartyConfigurationProfile getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the name of the device profile this class is operating in.  This value will include
     * any overrides that were registered to this profile.
     * @return The name of the device profile this class is operating in.
     */
    @Override
    @Nullable
    public String getDeviceProfileName() {
        // An override always wins and skips both the server lookup and the HDR check below.
        if (mOverrideProfileName != null) {
            return mOverrideProfileName.name();
        }
        // Created on first lookup rather than at class load; reads server key
        // "playback_3p_profile_3" and falls back to the built-in default profile.
        if(mThirdPartyProfileConfigValue == null) {
            mThirdPartyProfileConfigValue = new JacksonJsonConfigurationValue<>("playback_3p_profile_3", ThirdPartyProfile.getDefaultInstance(), ThirdPartyProfile.class, ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER), new ThirdPartyProfile.Parser());
        }

        final ThirdPartyProfile thirdPartyProfile = mThirdPartyProfileConfigValue.getValue();

        final Map<ThirdPartyProfileName, String> profileMap = thirdPartyProfile.getProfileMap();
        // Lookup key is manufacturer and model joined by one space, e.g. "samsung" and "SM-N930F"
        // give "samsung SM-N930F". List entries are compared ignoring case and surrounding
        // whitespace.
        String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();

        Set<Map.Entry<ThirdPartyProfileName, String>> entrySet = profileMap.entrySet();
        boolean foundprofile = false;
        // Profiles are scanned in the map's iteration order and the first list containing the
        // model wins, so a model listed under two profiles gets whichever comes first.
        for (Map.Entry<ThirdPartyProfileName, String> entry : entrySet) {
            String[] modelList = entry.getValue().split(";");
            for (String items : modelList) {
                if (items.trim().equalsIgnoreCase(model)) {
                    mProfileName = entry.getKey().getValue();
                    foundprofile = true;
                    break;
                }
            }
            if (foundprofile) {
                break;
            }
        }

        // When nothing matched, mProfileName keeps its value from the previous call.
        // fromProfileString returns null for a null or unknown name, so only a matched HDR or
        // UHD_HDR profile can be downgraded.
        ThirdPartyProfileName profileOfferingHDR =
                ThirdPartyProfileName.fromProfileString(mProfileName);

        // HDR profiles fall back to SD, not HD, for excluded models.
        if ((ThirdPartyProfileName.HDR == profileOfferingHDR
                || ThirdPartyProfileName.UHD_HDR == profileOfferingHDR
            )&& !isHdrSupportedForDeviceInHdrProfile(model)) {
            mProfileName = ThirdPartyProfileName.SD.name();
        }

        return mProfileName;
    }

    /**
     * Overrides the profile this class is using to determine the runtime configuration.
     * @param overrideProfile The profile to override the current profile with.
     */
    public void overrideDeviceProfile(@Nonnull final ThirdPartyProfileName overrideProfile) {
        DLog.warnf("ThirdPartyConfigurationProfile setting profile override: %s", overrideProfile);
        mOverrideProfileName = Preconditions.checkNotNull(overrideProfile, "overrideProfile");
    }

    /**
     * Records the value of a particular configuration key.
     * @param configKey The key to record the value for.
     * @param profileValue The value for the corresponding config key to record.
     */
    @Override
    public void record(@Nonnull final String configKey, @Nonnull final String profileValue) {
        Preconditions.checkNotNull(configKey, "configKey");
        Preconditions.checkNotNull(profileValue, "profileValue");

        // A later record for the same key replaces the earlier value.
        mConfigCaptureMap.put(configKey, profileValue);
    }

    @Override
    public boolean containsKey(@Nonnull final String configKey) {
        Preconditions.checkNotNull(configKey, "configKey");
        return mConfigCaptureMap.containsKey(configKey);
    }

    @Override
    public String getConfigValue(@Nonnull final String configKey) {
        Preconditions.checkNotNull(configKey, "configKey");
        // Null for a key that was never recorded.
        return mConfigCaptureMap.get(configKey);
    }

    private boolean isHdrSupportedForDeviceInHdrProfile(String model) {
        // HDR is allowed on API level N or later for any model. Below that, it is allowed only if
        // the model is absent from the server-configurable exclusion list, compared exactly and
        // case-sensitively, unlike the profile match.
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ||
                !ThirdPartyProfile.getSamsungNoteS7ExynosModelList().contains(model);
    }

}
