package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.profiles.ConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileResultParser;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Availability config that allows filtering according to device profiles in addition to the regular whitelist/blacklist.
 *
 * @param <T> The type that can be parsed from this config.
 */
public class WhitelistBlacklistAvailabilityProfileConfig<T> extends WhitelistBlacklistAvailabilityConfig {
    @Nonnull private final ConfigurationProfile mConfigurationProfile;
    @Nonnull private final T mDefaultValue;
    private final ConfigurationValue<String> mDefaultConfigValueString;
    @Nonnull private final ProfileResultParser<T> mProfileResultParser;
    @Nullable private final ConfigurationValue<Set<String>> mProfileConfigSet;

    /**
     * Recomputed on every deviceHasProfile call; they hold only the result of the latest lookup.
     */
    @Nullable private String mProfileName;
    @Nullable private String mProfileValue;

    /**
     * Construct an instance.
     *
     * @param prefix The prefix for this config.
     * @param profileConfig Semicolon-delimited profile:value entries, may be null.
     * @param defaultValue The default value of this config.
     * @param configurationProfile The configuration profile we are using.
     * @param profileResultParser The profile result parser to interpret the config result.
     * @param defaultAvailability The default value of availability.
     */
    public WhitelistBlacklistAvailabilityProfileConfig(@Nonnull final String prefix,
                                                @Nonnull final ConfigurationProfile configurationProfile,
                                                @Nullable final String profileConfig,
                                                @Nonnull final T defaultValue,
                                                @Nonnull final ProfileResultParser<T> profileResultParser,
                                                final boolean defaultAvailability) {
        super(prefix, defaultAvailability);
        mConfigurationProfile = Preconditions.checkNotNull(configurationProfile, "configurationProfile");
        mDefaultValue = Preconditions.checkNotNull(defaultValue, "defaultValue");
        mDefaultConfigValueString = newStringConfigValue(mPrefix, mDefaultValue.toString());
        mProfileResultParser = Preconditions.checkNotNull(profileResultParser, "profileResultParser");
        // Entries have the form "profile:value"; a null profileConfig gives an empty default set.
        mProfileConfigSet = newSemicolonDelimitedStringSetConfigurationValue(mPrefix + "_profileConfig", (profileConfig == null) ? new String[0] : profileConfig.split(";"));
    }

    private boolean deviceHasProfile() {
        updateProfileNameAndValue();
        return (mProfileName != null && mProfileValue != null);
    }

    private void updateProfileNameAndValue() {
        final String deviceProfileName = mConfigurationProfile.getDeviceProfileName();
        // Without a device profile both fields are cleared, so callers fall back to the
        // non-profile path.
        if (deviceProfileName == null) {
            mProfileName = null;
            mProfileValue = null;
            return;
        }

        final Map<String, String> profileMap = Maps.newHashMap();
        if (mProfileConfigSet != null) {
            for (final String profileConfigEntry : mProfileConfigSet.getValue()) {
                // Entries without a ':' followed by a value are skipped.
                // Text after a second ':' is dropped, e.g. "low:true:x" maps "low" to "true".
                final String[] entrySplit = profileConfigEntry.split(":");
                if (entrySplit.length < 2) {
                    continue;
                }
                profileMap.put(entrySplit[0], entrySplit[1]);
            }
        }
        final String profileValue = profileMap.containsKey(deviceProfileName) ? profileMap.get(deviceProfileName) : null;

        mProfileName = deviceProfileName;
        mProfileValue = profileValue;
        if (mProfileValue != null) {
            // Recorded only when the device profile has a configured value, and again on every
            // query that finds one.
            mConfigurationProfile.record(mPrefix, mProfileValue);
        }
    }

    /**
     * Get the profile config value with the profile implementation.
     *
     * @return The ConfigurationValue
     */
    @Nonnull
    public ConfigurationValue<T> asConfigValue() {
        // getValue resolves the profile on each call rather than caching. Writes are unsupported
        // and only fail weakly, and getValue(defaultValue) returns null.
        return new ConfigurationValue<T>(
                mPrefix,
                mDefaultValue,
                (Class<T>) mDefaultValue.getClass(),
                ConfigRegistry.getInstance().getConfigEditor(ConfigType.SERVER)) {
            @Override public T getValue() {
                // If device has profile, give value from profile,
                // else give value from config string
                return deviceHasProfile() ?
                        mProfileResultParser.parse(mProfileValue) :
                        mProfileResultParser.parse(mDefaultConfigValueString.getValue());
            }
            @Override public T getValue(final T defaultValue) {
                Preconditions2.failWeakly("Operation not supported.");
                return null;
            }
            @Override public void updateValue(final T value) {
                Preconditions2.failWeakly("Operation not supported.");
            }
            @Override public void updateValueString(final String valueAsString) {
                Preconditions2.failWeakly("Operation not supported.");
            }
        };
    }

    @Override
    public boolean isAvailableForDevice(@Nonnull final DeviceIdentity deviceIdentity) {
        // A profile value overrides the whitelists and blacklists entirely. Its parsed result is
        // cast to Boolean, so this path needs a parser that yields a Boolean.
        return deviceHasProfile() ? (Boolean) mProfileResultParser.parse(mProfileValue) : super.isAvailableForDevice(deviceIdentity);
    }
}
