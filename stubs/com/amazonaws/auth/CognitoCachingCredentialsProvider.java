// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.util.UUID;

/**
 * Identity-pool credentials. The stand-in gives this installation one anonymous identity, kept in
 * the app's preferences; it holds no access key.
 */
public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private static final String PREFS = "CognitoIdentityProviderCache";

    private final String mIdentityId;
    private final String mPoolId;

    public CognitoCachingCredentialsProvider(final Context context, final String identityPoolId, final Regions region) {
        mPoolId = identityPoolId;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String key = identityPoolId + ".identityId";
        String identityId = prefs.getString(key, null);
        if (identityId == null) {
            identityId = region.getName() + ":" + UUID.randomUUID();
            prefs.edit().putString(key, identityId).apply();
        }
        mIdentityId = identityId;
    }

    public String getIdentityId() {
        return mIdentityId;
    }

    @Override
    public AWSCredentials getCredentials() {
        return new BasicAWSCredentials(mIdentityId, "");
    }

    @Override
    public String toString() {
        return String.format("CognitoCachingCredentialsProvider[%s, %s]", mPoolId, mIdentityId);
    }
}
