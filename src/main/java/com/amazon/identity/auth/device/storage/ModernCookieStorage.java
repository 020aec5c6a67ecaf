package com.amazon.identity.auth.device.storage;

import android.content.Context;

/**
 * Cookies kept per account and domain.
 */
public class ModernCookieStorage extends PreferencesCookieStorage {
    public ModernCookieStorage(final Context context) {
        super(context, "map_cookies");
    }

    @Override
    String storageKey(final String directedId, final String domain) {
        // Cookies with no account share the "device" prefix. For example, account "a1" and domain
        // ".example.com" give "a1|.example.com".
        return (directedId == null ? "device" : directedId) + "|" + domain;
    }
}
