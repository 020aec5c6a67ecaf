package com.amazon.avod.ads.http;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * A cookie store that keeps no cookies: requests go out without a Cookie header, and cookies set by
 * responses are dropped. The default of the ad HTTP clients.
 */
public class NoopCookieStore implements HttpCookieStore {
    @Nullable
    @Override
    public String getCookie(final URL url) {
        return null;
    }

    @Override
    public void setCookie(final URL url, final String cookie) {
        // Cookies are deliberately not kept.
    }
}
