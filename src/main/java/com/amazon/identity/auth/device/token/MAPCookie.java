package com.amazon.identity.auth.device.token;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web cookie of an account: name, value, the domain and path it is sent to, when it expires
 * (ms since epoch, 0 for a session cookie) and whether it is for HTTPS only.
 */
public class MAPCookie {
    private final String mName;
    private final String mValue;
    private final String mDomain;
    private final String mPath;
    private final long mExpiresAtMillis;
    private final boolean mSecure;

    public MAPCookie(final String name, final String value, final String domain, final String path,
                     final long expiresAtMillis, final boolean secure) {
        mName = name;
        mValue = value;
        mDomain = domain;
        mPath = path == null ? "/" : path;
        mExpiresAtMillis = expiresAtMillis;
        mSecure = secure;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public String getDomain() {
        return mDomain;
    }

    public String getPath() {
        return mPath;
    }

    public long getExpiresAtMillis() {
        return mExpiresAtMillis;
    }

    public boolean isSecure() {
        return mSecure;
    }

    /**
     * @return true once the expiry time has passed; session cookies never expire here
     */
    public boolean isExpired(final long nowMillis) {
        return mExpiresAtMillis != 0 && mExpiresAtMillis <= nowMillis;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("name", mName).put("value", mValue).put("domain", mDomain)
                .put("path", mPath).put("expires", mExpiresAtMillis).put("secure", mSecure);
    }

    public static MAPCookie fromJson(final JSONObject json) throws JSONException {
        return new MAPCookie(json.getString("name"), json.optString("value", ""), json.optString("domain", null),
                json.optString("path", "/"), json.optLong("expires", 0), json.optBoolean("secure", false));
    }
}
