/*
 * Stores and returns HTTP cookies through Android's CookieManager, but only for URLs whose host
 * the HostNameMatcher accepts. Reads for other hosts return null and writes for them are dropped,
 * with a warning logged either way.
 */
package com.amazon.avod.media.ads.internal;

import android.webkit.CookieManager;

import com.amazon.avod.ads.http.HttpCookieStore;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.util.HostNameMatcher;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;

import java.net.URL;

/**
 * An implementation of HttpCookieStore backed by the Android CookieManager, limited to allowed cookie domains.
 */
public class PersistentAndroidCookieStore implements HttpCookieStore {

    private final CookieManager mCookieManager;
    private final HostNameMatcher mAllowedCookiesMatcher;

    public PersistentAndroidCookieStore() {
        // Uses the app-wide CookieManager singleton and builds the matcher from the allowed cookie
        // domains in AdsConfig.
        this(CookieManager.getInstance(), new HostNameMatcher(AdsConfig.getInstance().getAllowedCookieDomains()));
    }

    @VisibleForTesting
    PersistentAndroidCookieStore(final CookieManager cookieManager, final HostNameMatcher allowedCookiesMatcher) {
        mCookieManager = cookieManager;
        // Turns on cookie acceptance for the given manager at construction; with the default
        // constructor this changes the shared app-wide instance.
        mCookieManager.setAcceptCookie(true);
        mAllowedCookiesMatcher = allowedCookiesMatcher;
    }

    @Override
    public String getCookie(final URL url) {
        if (mAllowedCookiesMatcher.matches(url)) {
            DLog.logf("Getting cookies for host %s.", url.getHost());

            // The full URL string is passed so CookieManager selects the cookies that apply to
            // that URL.
            return mCookieManager.getCookie(url.toString());
        } else {
            DLog.warnf("Getting cookies for host %s failed because it is not whitelisted.", url.getHost());

            // Callers receive null for a host that is not matched, the same result they would get
            // when no cookies exist.
            return null;
        }
    }

    @Override
    public void setCookie(final URL url, final String cookie) {
        if (mAllowedCookiesMatcher.matches(url)) {
            DLog.logf("Setting cookies for host %s.", url.getHost());

            mCookieManager.setCookie(url.toString(), cookie);
        } else {
            DLog.warnf("Setting cookies for host %s failed because it is not whitelisted.", url.getHost());
        }
    }

}
