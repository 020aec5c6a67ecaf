package com.amazon.avod.dash.config.miyagi;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import android.content.SharedPreferences;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.shortbuffer.G2S2NativeShortBufferHeuristicsConfig;
import com.amazon.avod.content.urlvending.QoeConfig;
import com.amazon.avod.dash.config.bola.BolaConfig;
import com.amazon.avod.dash.config.weblab.WebLabCVBRSupportConfig;
import com.amazon.avod.dash.config.weblab.WebLabDownloadConfig;
import com.amazon.avod.dash.config.weblab.WebLabGraphConfigVOD;
import com.amazon.avod.dash.config.weblab.WebLabThroughputBitrateSelectorConfig;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.QALog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONObject;

/**
 * Stores config settings into SharedPreferences. The final config object doing "SharedPreferences lookup + fall back to local system settings".
 */
public class SharedPreferencesHeuristicsConfigStore implements HeuristicsConfigStore {
    /**
     * Empty override map for the default config, so values come only from the stored experiment
     * settings and then the local fallbacks.
     */
    private static final ImmutableMap<String, String> NO_VALUE = ImmutableMap.<String, String>builder().build();

    /**
     * Config editor which maintains a gate to the SharedPreferences backend for the Miyagi config store
     */
    private final ConfigEditor mConfigEditor;

    /**
     * Config editor which maintains a gate to the SharedPreferences backend for overriding the Miyagi values
     */
    private final ConfigEditor mOverridesConfigEditor;

    /**
     * Heuristics values and debug overrides live in separate config types, so clearing one on
     * reload never touches the other.
     */
    public SharedPreferencesHeuristicsConfigStore() {
        this(ConfigRegistry.getInstance().getConfigEditor(ConfigType.PLAYBACK_HEURISTICS),
             ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES));
    }

    /**
     * Creates back-end for retrieving configuration values in the workflow.
     *
     * @param configEditor Config provider for the final heuristics config.
     * @param overridesConfigEditor Config provider for the overriding heuristics config.
     */
    @VisibleForTesting
    SharedPreferencesHeuristicsConfigStore(@Nonnull final ConfigEditor configEditor,
                                           @Nonnull final ConfigEditor overridesConfigEditor) {
        mConfigEditor = Preconditions.checkNotNull(configEditor, "configEditor");
        mOverridesConfigEditor = Preconditions.checkNotNull(overridesConfigEditor, "overridesConfigEditor");
    }

    /**
     * Data used to initialize thread-safe singleton.
     */
    private static class SingletonHolder {
        /**
         * The holder class is only initialized on the first getInstance call, and JVM class
         * initialization guarantees a single instance across threads.
         */
        private static final SharedPreferencesHeuristicsConfigStore INSTANCE = new SharedPreferencesHeuristicsConfigStore();
    }

    /**
     * Converts {@link Object} to {@link String} in the hash map {@link Map} object.
     *
     * @param map Input {@link Map} object
     * @return Processed {@link Map} object.
     */
    private static Map<String, String> convertMap(final Map<String, Object> map) {
        // Every value becomes its toString form, e.g. a stored Long 300000 becomes "300000".
        // Values must be non-null, or toString throws NullPointerException.
        final Map<String, String> stringMap = Maps.newHashMapWithExpectedSize(map.size());
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            stringMap.put(entry.getKey(), entry.getValue().toString());
        }
        return stringMap;
    }


    public static SharedPreferencesHeuristicsConfigStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Nonnull
    @Override
    public HeuristicsConfig createMergedHeuristicsConfig(@Nonnull final Map<String, String> partialConfig) {
        Preconditions.checkNotNull(partialConfig, "partialConfig");

        // Gets all (key, value) pairs of the experiment-live parameters and the debug overrides
        final Map<String, String> experimentLiveParameters = convertMap(mConfigEditor.getAll());
        // Debug overrides are read on every call, so a changed override applies to the next merged
        // config without a reload.
        final Map<String, String> overrides = convertMap(mOverridesConfigEditor.getAll());

        // Partial config, with debug overrides taking precedence
        final Map<String, String> overridesMap = Maps.newHashMapWithExpectedSize(partialConfig.size() + overrides.size());
        // Order matters: partial config goes in first so that debug overrides put afterwards
        // replace any matching key.
        overridesMap.putAll(partialConfig);
        overridesMap.putAll(overrides);

        // Experiment-live parameters, with the overrides above taking precedence
        final Map<String, String> localMap = Maps.newHashMapWithExpectedSize(experimentLiveParameters.size() + partialConfig.size());
        // Lowest precedence first: experiment parameters, then partial config, then debug
        // overrides. This map is only used for the log below; the configs receive the two layers
        // separately.
        localMap.putAll(experimentLiveParameters);
        localMap.putAll(overridesMap);

        // log details on experiment
        QALog.newQALog(QALog.QAEvent.PLAYBACK_HEURISTICS_SETTINGS_DETAILS)
             .addMetric(QALog.QAMetric.NOTE, new JSONObject(localMap))
             .send();

        // Each config gets the override layer, the experiment layer and a local fallback, so one
        // merge rule covers every heuristics area.
        return new HeuristicsConfig(
                new FixedGraphConfig(overridesMap, experimentLiveParameters, WebLabGraphConfigVOD.getInstance()),
                new FixedDownloadConfig(overridesMap, experimentLiveParameters, WebLabDownloadConfig.getInstance()),
                new FixedCVBRSupportConfig(overridesMap, experimentLiveParameters, WebLabCVBRSupportConfig.getInstance()),
                new FixedThroughputBitrateSelectorConfig(overridesMap,
                        experimentLiveParameters,
                        WebLabThroughputBitrateSelectorConfig.getInstance()),
                new FixedHeuristicsPlaybackConfig(overridesMap,
                        experimentLiveParameters,
                        SmoothStreamingPlaybackConfig.INSTANCE,
                        LiveStreamingPlaybackConfig.getInstance(),
                        SmoothStreamingHeuristicConfig.getInstance(new DeviceConfiguration())),
                new FixedNativeShortBufferHeuristicsConfig(overridesMap, experimentLiveParameters, G2S2NativeShortBufferHeuristicsConfig.getInstance()),

                //URL Vending Qoe
                new FixedQoeConfig(overridesMap, experimentLiveParameters, QoeConfig.INSTANCE),

                //Bola config
                new FixedBolaConfig(overridesMap, experimentLiveParameters, BolaConfig.INSTANCE),

                getHeuristicsSettingsIdForMergedConfig(overridesMap, experimentLiveParameters));
    }

    @Nonnull
    @Override
    public HeuristicsConfig getDefaultHeuristicsConfig() {
        // Same layout as the merged config, but with no override layer, so only stored experiment
        // values and local fallbacks apply.
        final Map<String, String> weblabSettings = convertMap(mConfigEditor.getAll());
        QALog.newQALog(QALog.QAEvent.PLAYBACK_HEURISTICS_SETTINGS_DETAILS)
                .addMetric(QALog.QAMetric.NOTE, new JSONObject(weblabSettings))
                .send();
        return new HeuristicsConfig(
                new FixedGraphConfig(NO_VALUE, weblabSettings, WebLabGraphConfigVOD.getInstance()),
                new FixedDownloadConfig(NO_VALUE, weblabSettings, WebLabDownloadConfig.getInstance()),
                new FixedCVBRSupportConfig(NO_VALUE, weblabSettings, WebLabCVBRSupportConfig.getInstance()),
                new FixedThroughputBitrateSelectorConfig(NO_VALUE,
                        weblabSettings,
                        WebLabThroughputBitrateSelectorConfig.getInstance()),
                new FixedHeuristicsPlaybackConfig(NO_VALUE,
                        weblabSettings,
                        SmoothStreamingPlaybackConfig.INSTANCE,
                        LiveStreamingPlaybackConfig.getInstance(),
                        SmoothStreamingHeuristicConfig.getInstance(new DeviceConfiguration())),
                new FixedNativeShortBufferHeuristicsConfig(NO_VALUE, weblabSettings, G2S2NativeShortBufferHeuristicsConfig.getInstance()),

                //URL Vending Qoe
                new FixedQoeConfig(NO_VALUE, weblabSettings, QoeConfig.INSTANCE),

                //Bola
                new FixedBolaConfig(NO_VALUE, weblabSettings, BolaConfig.INSTANCE),

                getHeuristicsSettingsId(weblabSettings));
    }

    /**
     * Looks up attribute <code>settingsId</code> inside the configuration settings used to initialize the heuristics
     *
     * @param config Key-Value configuration settings.
     * @return <code>settingsId</code> value if it exists inside <code>config</code>, <code>HeuristicsSettingsIdNotFound</code> otherwise.
     */
    @Nonnull
    @VisibleForTesting
    String getHeuristicsSettingsId(@Nonnull final Map<String, String> config) {
        final String settingsId = config.get("settingsId");
        // Missing id maps to a fixed marker string so callers never receive null.
        return settingsId == null ? "HeuristicsSettingsIdNotFound" : settingsId;
    }

    /**
     * Looks up attribute <code>settingsId</code> inside the configuration settings <code>partialConfig</code>
     * used to initialize the heuristics. If attribute doesn't exist inside <code>partialConfig</code>, returns the
     * <code>settingsId</code> value from <code>appLoadValues</code>, or <code>HeuristicsSettingsIdNotFound</code> if
     * non-existent
     * @param partialConfigOverrides partial configuration settings overriding <code>appLoadValues</code>
     * @param appLoadValues application load defaults
     * @return <code>settingsId</code> value if it exists inside <code>partialConfigOverrides</code>,
     *         the a non-null <code>settingsId</code> value in <code>appLoadValues</code>,
     *         or <code>HeuristicsSettingsIdNotFound</code> if non-existent.
     */
    @Nonnull
    @VisibleForTesting
    String getHeuristicsSettingsIdForMergedConfig(@Nonnull final Map<String, String> partialConfigOverrides,
                                                  @Nonnull final Map<String, String> appLoadValues) {
        final String settingsId;
        // containsKey, not get: a settingsId key in the overrides blocks the fallback even when
        // its value is null, and then the marker is returned. Example: overrides {settingsId=A},
        // app load {settingsId=B} gives A.
        if (Preconditions.checkNotNull(partialConfigOverrides, "partialConfigOverrides").containsKey("settingsId")) {
            settingsId = partialConfigOverrides.get("settingsId");
        } else {
            settingsId = Preconditions.checkNotNull(appLoadValues, "appLoadValues").get("settingsId");
        }
        return settingsId == null ? "HeuristicsSettingsIdNotFound" : settingsId;
    }

    @Override
    public long getTimeToLiveMillis() {
        // -1 is returned when either stored value is missing; a computed result at or below zero
        // means the stored config has expired.
        long timeToLiveMillis = -1;
        final long timeToLiveMillisWhenStored = mConfigEditor.getLongConfig("caching_timeToLiveMillis", -1);
        final long storedTimeMillis = mConfigEditor.getSharedPreferences().getLong("storedTime", -1);
        if (timeToLiveMillisWhenStored != -1 && storedTimeMillis != -1) {
            // Example: If the config was stored 1 minute ago and its time-to-live was 5 minutes
            // when it was stored, we have 4 minutes left before it expires
            timeToLiveMillis = storedTimeMillis - System.currentTimeMillis() + timeToLiveMillisWhenStored;
        } else {
            DLog.warnf("Bad time value. timeToLiveMillis when storing: %s ms. storedTimeMillis: %s ms.", timeToLiveMillisWhenStored, storedTimeMillis);
        }

        return timeToLiveMillis;
    }

    @Override
    public void reload(final Map<String, String> experimentSettings) {
        final SharedPreferences.Editor editor = mConfigEditor.getSharedPreferences().edit();
        // Clear first so keys dropped from the new experiment settings do not survive from the
        // previous load.
        editor.clear();
        for (final Map.Entry<String, String> entry : experimentSettings.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // Written in the same edit as the settings, so the time-to-live is measured from this
        // reload.
        editor.putLong("storedTime", System.currentTimeMillis());
        // commit writes synchronously, so a getAll right after reload sees the new values.
        editor.commit();
        DLog.logf("Updated default heuristics configuration");
    }
}
