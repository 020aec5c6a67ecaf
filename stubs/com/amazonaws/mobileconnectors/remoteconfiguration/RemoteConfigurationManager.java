// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.remoteconfiguration;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.AmazonClientException;
import com.amazonaws.internal.LocalEndpoint;

import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote configuration of one app id. The last synced configuration is kept in the app's
 * preferences; a sync posts the attributes to {@code <endpoint>/<appId>} at the endpoint set in
 * {@value #ENDPOINT_PROPERTY} (this machine) and stores the JSON object it answers.
 */
public class RemoteConfigurationManager {
    public static final String ENDPOINT_PROPERTY = "remoteconfig.endpoint";
    private static final String PREFS = "RemoteConfigurationManager";
    private static final Map<String, RemoteConfigurationManager> MANAGERS = new HashMap<>();

    private final String mAppId;
    private final SharedPreferences mPreferences;
    private final Attributes mAttributes = new Attributes();

    private RemoteConfigurationManager(final Context context, final String appId) {
        mAppId = appId;
        mPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Builder forAppId(final Context context, final String appId) {
        return new Builder(context, appId);
    }

    /**
     * Gives the one manager of an app id.
     */
    public static final class Builder {
        private final Context mContext;
        private final String mAppId;

        Builder(final Context context, final String appId) {
            mContext = context;
            mAppId = appId;
        }

        public RemoteConfigurationManager createOrGet() {
            synchronized (MANAGERS) {
                RemoteConfigurationManager manager = MANAGERS.get(mAppId);
                if (manager == null) {
                    manager = new RemoteConfigurationManager(mContext.getApplicationContext() != null
                            ? mContext.getApplicationContext() : mContext, mAppId);
                    MANAGERS.put(mAppId, manager);
                }
                return manager;
            }
        }
    }

    /**
     * @return the last synced configuration; an empty object before the first sync
     */
    public Configuration openConfiguration() {
        return new Configuration(mPreferences.getString(mAppId, "{}"));
    }

    public Attributes openAttributes() {
        return mAttributes;
    }

    /**
     * Syncs on the calling thread and tells the callback the outcome.
     */
    public void sync(final ConfigurationSyncCallback callback) {
        try {
            final URL endpoint = LocalEndpoint.fromSetting(ENDPOINT_PROPERTY);
            if (endpoint == null) {
                callback.onFailure(new AmazonClientException("No remote configuration endpoint set in " + ENDPOINT_PROPERTY));
                return;
            }
            final String body = new JSONObject(mAttributes.getAllAttributes()).toString();
            final String answer = LocalEndpoint.post(new URL(endpoint, "/" + mAppId), "application/json",
                    body.getBytes(StandardCharsets.UTF_8));
            final String json = new JSONObject(answer).toString();
            final Configuration configuration = new Configuration(json);
            if (json.equals(mPreferences.getString(mAppId, null))) {
                callback.onConfigurationUnmodified(configuration);
            } else {
                mPreferences.edit().putString(mAppId, json).apply();
                callback.onConfigurationModified(configuration);
            }
        } catch (final MalformedURLException | org.json.JSONException | AmazonClientException e) {
            callback.onFailure(e);
        }
    }
}
