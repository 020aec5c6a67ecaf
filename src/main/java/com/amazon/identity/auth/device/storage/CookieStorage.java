package com.amazon.identity.auth.device.storage;

import android.content.Context;

import com.amazon.identity.auth.device.token.MAPCookie;

import java.util.List;
import java.util.Map;

/**
 * The unscoped save and get pass null as the first argument, so storeCookies and queryCookies
 * implementations must accept null there.
 */
public abstract class CookieStorage {
    protected abstract List<MAPCookie> queryCookies(final String p0, final String p1);

    protected abstract void storeCookies(final String p0, final String p1, final List<MAPCookie> p2);
    
    public abstract boolean hasCookies(final Context p0, final String p1);
    
    public abstract Map<String, String> loadCookies(final String p0, final List<MAPCookie> p1, final String p2);
    
    public void saveCookies(final String s, final List<MAPCookie> list) {
        this.storeCookies(null, s, list);
    }
    
    /**
     * Passing null for s gives the same call as saveCookies.
     */
    public void saveCookiesFor(final String s, final String s2, final List<MAPCookie> list) {
        this.storeCookies(s, s2, list);
    }
    
    public List<MAPCookie> getCookies(final String s) {
        return this.queryCookies(null, s);
    }
    
    /**
     * Passing null for s gives the same call as getCookies.
     */
    public List<MAPCookie> getCookiesFor(final String s, final String s2) {
        return this.queryCookies(s, s2);
    }
}
