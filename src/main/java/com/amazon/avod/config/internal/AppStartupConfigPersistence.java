package com.amazon.avod.config.internal;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.SharedPreferences;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.APKMetricsReporterConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * This class encapsulates all aspects of persisting a response from the app startup config
 * endpoint in the application, including converting server responses to client facing names,
 * as well as correctly saving the app as well as device specific values.
 */
public class AppStartupConfigPersistence {
    private final ConfigRegistry mConfigRegistry = ConfigRegistry.getInstance();
    private final APKMetricsReporterConfig mAPKMetricsReporterConfig =
            APKMetricsReporterConfig.getInstance();
    private final ConfigPairCommiter mConfigPairCommiter = new ConfigPairCommiter();

    /**
     * Gets the shared preferences that the config should be saved to.
     *
     * @return the shared preferences to put the config into
     */
    @Nonnull
    private SharedPreferences getSharedPreferences() {
        // All app startup values share the SERVER config type's preferences, which saveConfig
        // wipes on every call.
        return mConfigRegistry.getConfigEditor(ConfigType.SERVER).getSharedPreferences();
    }

    /**
     * Persist the response from the server, clearing config values that may have been saved there
     * already. The prefixes in {@link AppStartupConfigNames.Prefixes} will be prepended, if they
     * are applicable.
     *
     * @param response response from the server
     */
    public void saveConfig(@Nonnull final AppStartupConfigResponse response) {
        final TraceKey trace = Profiler.beginTrace(Profiler.TraceLevel.INFO, "AppStartupConfigPersistence:saveConfig");
        final SharedPreferences.Editor editor = getSharedPreferences().edit();
        // Removes keys absent from this response. SharedPreferences.Editor applies clear() before
        // the puts at commit, whatever the call order, so the new values survive.
        editor.clear();

        mConfigPairCommiter.save(AppStartupConfigNames.Prefixes.CUSTOMER_CONFIG, response.customerConfig, editor);
        mConfigPairCommiter.save(AppStartupConfigNames.Prefixes.TERRITORY_CONFIG, response.territoryConfig, editor);
        // Device keys get no prefix, and this call runs last, so a device key spelled like a
        // prefixed customer or territory key replaces that value in the editor.
        mConfigPairCommiter.save(AppStartupConfigNames.Prefixes.DEVICE_CONFIG, response.deviceConfig, editor);

        // commit() writes synchronously, so the values are on disk before the metrics config is
        // told the download happened.
        editor.commit();
        mAPKMetricsReporterConfig.setServerConfigsDownloaded();

        Profiler.endTrace(trace);
    }

    /**
     * Saves the server config pairs in an app / device "_app_ver_" parameterized aware fashion.
     * In essence for each key, we check for a max version of the key, and whether that value
     * applies to this app version.
     */
    @VisibleForTesting
    static class ConfigPairCommiter {
        /**
         * Returned for unparsable or too large versions; keys carrying it are skipped.
         */
        private static final int BAD_VERSION = -1;
        /**
         * Keys without an _app_ver_ suffix get this version, so they apply to every app version
         * and lose to any applicable versioned key above 0.
         */
        private static final int DEFAULT_VERSION = 0;
        /**
         * Versions are encoded as major * 10000 + minor and compared directly with
         * DeviceProperties.getAppVersion(); for example _app_ver_5_0012 gives 50012.
         */
        private static final int MAJOR_MINOR_OFFSET = 10000;

        /**
         * Pattern for keys that indicate it's app version aware: {@code key}_app_ver_{@code major}
         * OR {@code key}_app_ver_{@code major}_{@code minor} where {@code minor} can be up to 4
         * digits.
         */
        private static final Pattern APP_VER_PATTERN = Pattern.compile(
                "^(.+)_app_ver_(\\d+)(?:_)?((?:\\d{4})?)$");

        private final DeviceProperties mDeviceCapabilities;

        public ConfigPairCommiter() {
            this(DeviceProperties.getInstance());
        }

        @VisibleForTesting
        ConfigPairCommiter(@Nonnull final DeviceProperties deviceProperties) {
            mDeviceCapabilities = Preconditions.checkNotNull(deviceProperties, "deviceProperties");
        }

        /**
         * @param configKey key for the version
         * @param majorVersionString major version, required to be non-empty
         * @param minorVersionString minor version, optional, offset by {@link #MAJOR_MINOR_OFFSET}
         *
         * @return a fully qualified version, where the minor version is offset to prevent false
         *         positive wrap around, or -1 if the version is bad.
         */
        private int constructMajorMinorVersion(@Nonnull final String configKey,
                @Nonnull final String majorVersionString,
                @Nonnull final String minorVersionString) {
            Preconditions.checkNotNull(configKey, "configKey");
            Preconditions.checkNotNull(majorVersionString, "majorVersionString");
            Preconditions.checkNotNull(minorVersionString, "minorVersionString");

            int configVersion = BAD_VERSION;

            try {
                final int majorVersion = Integer.parseInt(majorVersionString);
                // Integer.MAX_VALUE / 10000 is 214748, so the largest accepted major gives
                // 2147470000, and adding a four digit minor (at most 9999) stays below
                // Integer.MAX_VALUE. Larger majors return BAD_VERSION without a log line.
                if (majorVersion < Integer.MAX_VALUE / MAJOR_MINOR_OFFSET) {
                    final int majorOffset = majorVersion * MAJOR_MINOR_OFFSET;

                    if (minorVersionString.isEmpty()) {
                        configVersion = majorOffset;
                    } else {
                        try {
                            configVersion = Integer.parseInt(minorVersionString) + majorOffset;
                        } catch (final NumberFormatException e) {
                            DLog.warnf("For key %s, got bad app minor version %s", configKey,
                                    minorVersionString);
                        }
                    }
                }
            } catch (final NumberFormatException e) {
                DLog.warnf("For key %s, got bad app major version %s", configKey, majorVersionString);
            }

            return configVersion;
        }

        /**
         * Saves the config key pairs for the specified key prefix, using the specified editor. The
         * pairs will be saved in an app / device agnostic way, where each key will either as no app
         * version aware suffix, or a a parameterized value describing the first app version the
         * value applies to.
         *
         * @param editorKeyPrefix key prefix to write to in the shared preferences editor
         * @param configPairs pairs to save
         * @param editor shared preferences to edit
         */
        public void save(@Nonnull final String editorKeyPrefix,
                @Nonnull final ImmutableMap<String, String> configPairs,
                @Nonnull final SharedPreferences.Editor editor) {
            Preconditions.checkNotNull(editorKeyPrefix, "editorKeyPrefix");
            Preconditions.checkNotNull(configPairs, "configPairs");
            Preconditions.checkNotNull(editor, "editor");

            // Save off the config pairs, doing the following:
            //
            // 1. Parse each key to check if it is app version aware
            //
            // 2. Skip keys with a bad version. Otherwise save the key if its version is higher than
            // the highest version saved so far for the key and does not exceed the current app
            // version, and remember that version as the new max for the key.

            final Map<String, Integer> maxAppVersionForKey = Maps.newHashMap();

            // For one target key, the value with the highest version not above the app version
            // wins, whatever the map order. With app version 50012, k=a (0), k_app_ver_5=b (50000)
            // and k_app_ver_6=c (60000) leave b. Equal versions keep the first seen, because the
            // test below is strict.
            for (Map.Entry<String, String> configPair : configPairs.entrySet()) {
                final String sourceKey = configPair.getKey();
                final String value = configPair.getValue();

                String targetKey = sourceKey;
                int sourceAppVersion = DEFAULT_VERSION;

                // APP_VER_PATTERN needs exactly four minor digits. "k_app_ver_3" gives 30000 and
                // "k_app_ver_3_0012" gives 30012. "k_app_ver_3_12" does not match, so it is saved
                // under its full name as an unversioned key.
                final Matcher matcher = APP_VER_PATTERN.matcher(targetKey);
                if (matcher.find()) {
                    targetKey = matcher.group(1);
                    sourceAppVersion = constructMajorMinorVersion(
                            targetKey, matcher.group(2), matcher.group(3));
                }

                if (sourceAppVersion != BAD_VERSION
                        && (!maxAppVersionForKey.containsKey(targetKey)
                                || maxAppVersionForKey.get(targetKey) < sourceAppVersion)) {

                    // A version above the app's is skipped without becoming the max, so it cannot
                    // hide a lower applicable version seen later.
                    if (mDeviceCapabilities.getAppVersion() >= sourceAppVersion) {
                        maxAppVersionForKey.put(targetKey, sourceAppVersion);

                        DLog.devf("Updating service config value (key=%s,value=%s)", targetKey, value);
                        // A later, higher version overwrites an earlier put for the same key
                        // within this editor.
                        editor.putString(editorKeyPrefix + targetKey, value);
                    }
                }
            }
        }
    }
}
