package com.amazon.identity.auth.device.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.identity.auth.device.token.MAPCookie;
import com.amazon.identity.auth.device.utils.DcpLog;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookies kept in the application's preferences, one JSON list per storage key. Subclasses decide
 * how accounts and domains map to keys. Expired cookies are dropped when read.
 */
abstract class PreferencesCookieStorage extends CookieStorage {
    private static final String TAG = PreferencesCookieStorage.class.getName();

    private final SharedPreferences mPreferences;

    PreferencesCookieStorage(final Context context, final String preferencesName) {
        mPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /** @return where the cookies of the account (null: none) and domain are kept */
    abstract String storageKey(String directedId, String domain);

    @Override
    protected synchronized List<MAPCookie> queryCookies(final String directedId, final String domain) {
        final List<MAPCookie> cookies = new ArrayList<>();
        final String stored = mPreferences.getString(storageKey(directedId, domain), null);
        if (stored == null) {
            return cookies;
        }
        final long now = System.currentTimeMillis();
        try {
            final JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                final MAPCookie cookie = MAPCookie.fromJson(array.getJSONObject(i));
                if (!cookie.isExpired(now)) {
                    cookies.add(cookie);
                }
            }
        } catch (final JSONException e) {
            DcpLog.logException(TAG, "Stored cookies are unreadable; dropping them", e);
            mPreferences.edit().remove(storageKey(directedId, domain)).apply();
        }
        return cookies;
    }

    @Override
    protected synchronized void storeCookies(final String directedId, final String domain, final List<MAPCookie> cookies) {
        final JSONArray array = new JSONArray();
        try {
            for (final MAPCookie cookie : cookies) {
                array.put(cookie.toJson());
            }
        } catch (final JSONException e) {
            DcpLog.logException(TAG, "Cannot store cookies", e);
            return;
        }
        mPreferences.edit().putString(storageKey(directedId, domain), array.toString()).apply();
    }

    @Override
    public synchronized boolean hasCookies(final Context context, final String directedId) {
        final String prefix = storageKey(directedId, "");
        for (final String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the cookie names and values to send for the account and domain: the stored ones,
     *         with the given cookies taking the place of stored ones of the same name
     */
    @Override
    public Map<String, String> loadCookies(final String directedId, final List<MAPCookie> cookies, final String domain) {
        final Map<String, String> result = new LinkedHashMap<>();
        for (final MAPCookie cookie : queryCookies(directedId, domain)) {
            result.put(cookie.getName(), cookie.getValue());
        }
        if (cookies != null) {
            final long now = System.currentTimeMillis();
            for (final MAPCookie cookie : cookies) {
                if (!cookie.isExpired(now)) {
                    result.put(cookie.getName(), cookie.getValue());
                }
            }
        }
        return result;
    }
}
