package com.amazon.avod.media.service.playbackoptimizationservice;

import com.amazon.avod.service.GetPlaybackResourcesException;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Reads the playback settings that the playback services send: an object whose members are the
 * settings by name. Each value is kept as text; an object or array value is kept as its JSON.
 */
public class PlaybackSettingsResponseParser {

    /**
     * @param playbackSettings the settings object as JSON text
     * @return the settings by name
     * @throws GetPlaybackResourcesException if the text is not a JSON object
     */
    @Nonnull
    public Map<String, String> parseResponse(@Nonnull final String playbackSettings) throws GetPlaybackResourcesException {
        Preconditions.checkNotNull(playbackSettings, "playbackSettings");
        try {
            return parseJsonBody(new JSONObject(playbackSettings));
        } catch (final JSONException e) {
            throw new GetPlaybackResourcesException(String.format("Invalid playback settings: %s", e.getMessage()), e);
        }
    }

    /**
     * @param playbackSettings the settings object
     * @return the settings by name
     * @throws JSONException if a member cannot be read
     */
    @Nonnull
    public Map<String, String> parseJsonBody(@Nonnull final JSONObject playbackSettings) throws JSONException {
        Preconditions.checkNotNull(playbackSettings, "playbackSettings");
        final ImmutableMap.Builder<String, String> settings = ImmutableMap.builder();
        final Iterator<String> keys = playbackSettings.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            final Object value = playbackSettings.get(key);
            // JSON null carries no setting.
            if (value != JSONObject.NULL) {
                settings.put(key, value.toString());
            }
        }
        return settings.build();
    }
}
