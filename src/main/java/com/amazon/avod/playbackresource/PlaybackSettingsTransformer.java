package com.amazon.avod.playbackresource;

import com.amazon.atvplaybackoptimizationservice.Callback;
import com.amazon.atvplaybackoptimizationservice.SettingsResponse;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transforms the playbackSettings received in PlaybackResourcesResponse from the PlaybackResourcesService to
 * a map of PlaybackConfig string identifiers mapped to values.
 *
 * Nested keys are flattened by joining the group name and the key name with '_'.
 */
public class PlaybackSettingsTransformer {

    /**
     * JSON member names; the same strings also form the flattened keys of the common values.
     */
    private static final String BASE_SETTINGS_KEY_NAME = "base";
    private static final String SETTINGS_ID_KEY_NAME = "settingsId";
    private static final String CACHING_KEY_NAME = "caching";
    private static final String TIME_TO_LIVE_MILLIS_KEY_NAME = "timeToLiveMillis";
    private static final String CALLBACK_KEY_NAME = "callback";
    private static final String DELAY_MILLIS_KEY_NAME = "delayMillis";
    private static final String URL_KEY_NAME = "url";

    /**
     * Evaluates to "caching_timeToLiveMillis". The base groups are flattened with the same
     * joining, so a base group "caching" holding "timeToLiveMillis" produces the same key.
     */
    private static final String TIME_TO_LIVE_MILLIS_KEY_NAME_FULL = String.format("%s_%s",  CACHING_KEY_NAME,
            TIME_TO_LIVE_MILLIS_KEY_NAME);
    private static final String DELAY_MILLIS_KEY_NAME_FULL = String.format("%s_%s", CALLBACK_KEY_NAME,
            DELAY_MILLIS_KEY_NAME);
    private static final String URL_KEY_NAME_FULL = String.format("%s_%s", CALLBACK_KEY_NAME, URL_KEY_NAME);

    /*
     * Parses the playbackSettings JSON and adds every value of the "base" object's groups to the builder,
     * keyed as "<group>_<key>".
     *
     * @param settingsResponse containing the playbackSettings bytes
     * @param tempBuilder ImmutableMap Builder that takes in each key and value
     * @throws JSONException if json is corrupt
     */
    private void getBaseConfiguration(@Nonnull final SettingsResponse settingsResponse,
            @Nonnull final ImmutableMap.Builder<String, String> tempBuilder) throws JSONException,
            IllegalArgumentException {

        // Reads from the buffer's position to its limit and leaves the position at the limit. Only
        // the bytes remaining at call time are parsed. An absent playbackSettings throws
        // IllegalStateException.
        ByteBuffer buffer = settingsResponse.playbackSettings.get();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        JSONObject playbackSettingsJson =
            new JSONObject(new String(bytes, Charset.forName("UTF-8")));

        // A missing or non-object "base" throws JSONException. The map is then discarded,
        // including the common values already added.
        JSONObject baseJsonObject = playbackSettingsJson.getJSONObject(BASE_SETTINGS_KEY_NAME);
        @SuppressWarnings("unchecked")
        Iterator<String> keysFromMetricGroup = baseJsonObject.keys();

        while (keysFromMetricGroup.hasNext()) {
            String metricsGroupName = keysFromMetricGroup.next();
            // Every member of "base" must itself be an object. A scalar member throws
            // JSONException.
            final JSONObject metricsGroup = baseJsonObject.getJSONObject(metricsGroupName);
            @SuppressWarnings("unchecked")
            Iterator<String> metricsKeys = metricsGroup.keys();
            while (metricsKeys.hasNext()) {
                // Inner fields, metricsKeys
                String metricsKey = metricsKeys.next();
                // Group name and key are joined with '_'
                final String nameOfFieldFromPlaybackSettings = String.format("%s_%s", metricsGroupName, metricsKey);
                // Flattening can collide. Group "player" with key "a_b" and group "player_a" with
                // key "b" both give "player_a_b". ImmutableMap.Builder.build() then throws
                // IllegalArgumentException for the duplicate key.
                tempBuilder.put(nameOfFieldFromPlaybackSettings, metricsGroup.getString(metricsKey));
            }
        }
    }

    /**
     * Adds the settingsId, caching and callback values of the SettingsResponse to the builder.
     *
     * @param settingsResponse from PRS potentially with value fields
     * @param tempBuilder ImmutableMap Builder that takes in each key and value
     */
    private void getCommonValues(
            @Nonnull final SettingsResponse settingsResponse,
            @Nonnull final ImmutableMap.Builder<String, String> tempBuilder) {

        // Each get() throws IllegalStateException when the field is absent. All four values are
        // required, or the whole result becomes empty.
        tempBuilder.put(SETTINGS_ID_KEY_NAME, settingsResponse.settingsId.get());
        tempBuilder.put(TIME_TO_LIVE_MILLIS_KEY_NAME_FULL,
                String.valueOf(settingsResponse.caching.get().timeToLiveMillis));

        final Callback unNullCallback = settingsResponse.callback.get();

        tempBuilder.put(DELAY_MILLIS_KEY_NAME_FULL, String.valueOf(unNullCallback.delayMillis));

        tempBuilder.put(URL_KEY_NAME_FULL, unNullCallback.url.get());
    }

    /**
     * Builds the playbackSettings map from the common values and the base configuration of the SettingsResponse.
     *
     * @param settingsResponse potentially with response data
     * @return ImmutableMap of the playbackSettings keys and values, or an empty map if the response is absent
     * or could not be parsed
     */
    @Nonnull
    public Map<String, String> transform(@Nonnull final Optional<SettingsResponse> settingsResponse) {
        try {
            final SettingsResponse SettingsResponseNonNull = settingsResponse.get();
            // A fresh builder per call, so nothing carries over between responses.
            final ImmutableMap.Builder<String, String> transformedPlaybackConfigs = ImmutableMap.builder();
            getCommonValues(SettingsResponseNonNull, transformedPlaybackConfigs);
            getBaseConfiguration(SettingsResponseNonNull, transformedPlaybackConfigs);
            return transformedPlaybackConfigs.build();
        } catch (final IllegalStateException | JSONException | IllegalArgumentException e) {
            DLog.exceptionf(e, "Unable to transform settingsResponse to PlaybackSettings");
            // All or nothing: a partly filled builder is never returned. Absence, missing fields,
            // bad JSON and duplicate keys all end here.
            return Collections.<String, String>emptyMap();
        }
    }

}
