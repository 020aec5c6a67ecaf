/*
 * Holds a setting as an org.json JSONObject on top of the caching base. The stored string is
 * parsed with the JSONObject constructor only when it changes, and updates are written in the
 * object's toString form. Passing JSONObject.class lets updateValueObject cast type-erased values.
 */
package amazon.android.config.internal;

import amazon.android.config.ConfigEditor;

import android.util.Log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class JSONObjectConfigurationValue extends CachingConfigurationValue<JSONObject> {
    public JSONObjectConfigurationValue(final String key,
                                        final JSONObject defaultValue,
                                        final ConfigEditor configStorage) {
        super(key, defaultValue, JSONObject.class, configStorage);
    }

    @Override
    @Nonnull
    protected String asString(@Nonnull final JSONObject value) {
        return value.toString();
    }

    @Nullable
    @Override
    protected JSONObject parse(@Nonnull final String value) {
        JSONObject parsed;

        try {
            parsed = new JSONObject(value);
        } catch (JSONException e) {
            // Returning null makes the caching base fall back to the default until the stored text
            // changes. Because of that caching, bad text is logged once per change, not on every
            // read.
            parsed = null;
            Log.e(getClass().getSimpleName(), String.format("Error when parsing JSON for config"
                    + " %s: could not parse source \"%s\".", mKey, value), e);
        }
        return parsed;
    }
}
