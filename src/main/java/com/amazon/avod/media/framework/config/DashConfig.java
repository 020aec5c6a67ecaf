/*
 * Exposes DASH playback switches from server config through one lazily created shared instance:
 * two boolean flags, a list of accepted Atmos supplemental properties, and a Widevine check
 * resolved against the current device identity from MediaSystemSharedDependencies. Getters read
 * their ConfigurationValue on each call, and this class caches nothing.
 */
package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.config.profiles.ThirdPartyConfigurationProfile;
import com.amazon.avod.media.framework.config.profiles.parsers.ProfileConfigParser;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

/**
 * Server Side Configurations for DASH
 */
public class DashConfig extends MediaConfigBase {

    /**
     * Package-visible so tests can refer to the same key when they set or check the validation
     * flag.
     */
    @VisibleForTesting
    static final String KEY_DASH_MANIFEST_VALIDATE_PARSED_OBJECT_GRAPH = "isDashManifestValidateParsedObjectGraphEnabled";

    /**
     * Holder idiom: the instance is built only when getInstance first loads this class, and JVM
     * class initialization makes that happen once.
     */
    private static final class SingletonHolder {
        private static final DashConfig INSTANCE = new DashConfig();

        private SingletonHolder() {}
    }

    private final ConfigurationValue<Boolean> mIsDashManifestValidateParsedObjectGraphEnabled =
            newBooleanConfigValue(KEY_DASH_MANIFEST_VALIDATE_PARSED_OBJECT_GRAPH, false);

    /**
     * The default is given per third-party configuration profile name, each set to true. The
     * result is resolved for a specific device in isWidevineEnabled.
     */
    private final WhitelistBlacklistAvailabilityConfig mIsWidevineEnabled =
            new WhitelistBlacklistAvailabilityProfileConfig<>(
                    PlaybackConfigKeys.PLAYBACK_IS_WIDEVINE_ENABLED,
                    ThirdPartyConfigurationProfile.getInstance(),
                    "HD_HEVC:true;HD:true;HDR:true;UHD_HDR:true",
                    false,
                    ProfileConfigParser.BooleanProfileResultParser.getResultParser(),
                    false
            );

    private final ConfigurationValue<Boolean> mEnableSubtitlesForMultiperiodManifest =
            newBooleanConfigValue("playback_enabledSubtitlesForMultiperiodManifest", false);

    /**
     * Defaults are joined with ';' and the server value is split on ';', so each entry may hold
     * commas and colons but no semicolon.
     */
    private final ConfigurationValue<List<String>> mValidAtmosSupplementalProperties =
            newSemicolonDelimitedStringListConfigurationValue(
                    "playback_validAtmosSupplementalProperty",
                    new String[] {
                            "tag:dolby.com,2014:dash:DolbyDigitalPlusExtensionType:2014,ec+3",
                            "tag:dolby.com,2018:dash:EC3_ExtensionType:2018,JOC"
                    });

    /**
     * Package-private so tests can build isolated instances, while production code goes through
     * getInstance.
     */
    @VisibleForTesting
    DashConfig() {
    }

    public static DashConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean getIsDashManifestValidateParsedObjectGraphEnabled() {
        return mIsDashManifestValidateParsedObjectGraphEnabled.getValue();
    }

    public List<String> getValidAtmosSupplementalProperties() {
        return mValidAtmosSupplementalProperties.getValue();
    }

    public boolean isSubtitlesForMultiperiodManifestEnabled() {
        return mEnableSubtitlesForMultiperiodManifest.getValue();
    }

    public boolean isWidevineEnabled() {
        return mIsWidevineEnabled.isAvailableForDevice(
                MediaSystemSharedDependencies.getInstance().getDeviceIdentity()
        );
    }
}
