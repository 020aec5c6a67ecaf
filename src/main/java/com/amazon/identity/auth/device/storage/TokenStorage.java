package com.amazon.identity.auth.device.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the library keeps per account, such as when it last checked a registration.
 */
public class TokenStorage {
    private final SharedPreferences mPreferences;

    public TokenStorage(final Context context) {
        mPreferences = context.getSharedPreferences("map_token_storage", Context.MODE_PRIVATE);
    }

    private static String key(final String directedId, final String key) {
        return directedId + "|" + key;
    }

    /** @return the value, or null when none is kept */
    public String getValue(final String directedId, final String key) {
        return mPreferences.getString(key(directedId, key), null);
    }

    /** Keeps the value; null removes it. */
    public void setValue(final String directedId, final String key, final String value) {
        if (value == null) {
            mPreferences.edit().remove(key(directedId, key)).apply();
        } else {
            mPreferences.edit().putString(key(directedId, key), value).apply();
        }
    }
}
