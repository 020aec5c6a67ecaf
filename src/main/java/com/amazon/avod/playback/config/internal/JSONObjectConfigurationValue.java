package com.amazon.avod.playback.config.internal;

import android.util.Log;

import com.amazon.avod.playback.config.ConfigEditor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link ConfigurationValue} that supports arbitrary JSON objects. This implementation
 * stores its deserialized object and reduces the number of times JSON parsing is done if there are multiple
 * calls to {@link #getValue()} and {@link #getValue(JSONObject)}.
 *
 * This should not be used for new configuration values. JSONObjects are a heavy object and parsing may be prohibitive.
 */
@Deprecated
public class JSONObjectConfigurationValue extends CachingConfigurationValue<JSONObject> {

    /**
     * Constructs a {@code ConfigurationValue} for the given arguments.
     *
     * @param key             the key used to query the config storage
     * @param defaultValue    the default value of the object
     * @param configEditor    the {@link ConfigEditor} to store/retrieve the object
     */
    public JSONObjectConfigurationValue(final String key, final JSONObject defaultValue, final ConfigEditor configEditor) {
        super(key, defaultValue, JSONObject.class, configEditor);
    }

    @Nullable
    @Override
    protected JSONObject parse(@Nonnull final String source) {
        JSONObject result = null;
        try {
            result = new JSONObject(source);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), String.format("Error when parsing JSON for config %s: could not parse source \"%s\".", mKey, source), e);
        }
        return result;
    }

    @Nonnull
    @Override
    protected String asString(@Nonnull final JSONObject value) {
        return value.toString();
    }
}
