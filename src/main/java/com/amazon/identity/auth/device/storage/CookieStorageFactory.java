/*
 * Picks the modern or legacy cookie storage depending on what the platform from the context
 * supports.
 */
package com.amazon.identity.auth.device.storage;

import android.content.Context;

import com.amazon.identity.auth.device.framework.SsoPlatform;

public class CookieStorageFactory {
    private final Context mContext;
    private final SsoPlatform ssoPlatform;
    
    public CookieStorageFactory(final Context mContext) {
        this.mContext = mContext;
        // The platform is fetched once here, and later calls to createCookieStorage reuse it.
        this.ssoPlatform = (SsoPlatform)this.mContext.getSystemService("sso_platform");
    }
    
    public CookieStorage createCookieStorage() {
        // Asks the platform on every call and returns a new instance each time.
        if (this.ssoPlatform.supportsModernCookieStorage()) {
            return new ModernCookieStorage(this.mContext);
        }
        return new LegacyCookieStorage(this.mContext);
    }
}
