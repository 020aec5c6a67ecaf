// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote configuration as last synced.
 */
public class Configuration {
    private final String mJson;

    Configuration(final String json) {
        mJson = json;
    }

    /**
     * @return the configuration as a new JSON object
     * @throws IllegalStateException if the stored text is not a JSON object
     */
    public JSONObject getAsJsonObject() {
        try {
            return new JSONObject(mJson);
        } catch (final JSONException e) {
            throw new IllegalStateException("Stored configuration is not a JSON object", e);
        }
    }

    String getAsString() {
        return mJson;
    }
}
