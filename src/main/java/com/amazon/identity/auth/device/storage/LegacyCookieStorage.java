package com.amazon.identity.auth.device.storage;

import android.content.Context;

/**
 * Cookies kept per domain only, shared by all accounts, as older platforms keep them.
 */
public class LegacyCookieStorage extends PreferencesCookieStorage {
    public LegacyCookieStorage(final Context context) {
        super(context, "map_cookies_legacy");
    }

    @Override
    String storageKey(final String directedId, final String domain) {
        return domain;
    }
}
