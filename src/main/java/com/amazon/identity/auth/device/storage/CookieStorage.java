/*
 * Reads and writes cookies per domain, optionally tied to a directed id. Every public method
 * routes to one of two protected hooks. The variants without an id pass null, so the hooks must
 * accept a null directedId.
 */
package com.amazon.identity.auth.device.storage;

import android.content.Context;

import com.amazon.identity.auth.device.token.MAPCookie;

import java.util.List;
import java.util.Map;

public abstract class CookieStorage {
    protected abstract List<MAPCookie> queryCookies(final String directedId, final String domain);

    protected abstract void storeCookies(final String directedId, final String domain, final List<MAPCookie> cookies);
    
    public abstract boolean hasCookies(final Context context, final String directedId);
    
    public abstract Map<String, String> loadCookies(final String directedId, final List<MAPCookie> cookies, final String domain);
    
    /**
     * Stores cookies with a null directedId, which subclass storeCookies implementations must
     * handle.
     */
    public void saveCookies(final String domain, final List<MAPCookie> cookies) {
        this.storeCookies(null, domain, cookies);
    }
    
    /**
     * Passing null for directedId gives the same call as saveCookies.
     */
    public void saveCookiesFor(final String directedId, final String domain, final List<MAPCookie> cookies) {
        this.storeCookies(directedId, domain, cookies);
    }
    
    /**
     * Queries with a null directedId, matching the null that saveCookies writes with.
     */
    public List<MAPCookie> getCookies(final String domain) {
        return this.queryCookies(null, domain);
    }
    
    /**
     * Passing null for directedId gives the same call as getCookies.
     */
    public List<MAPCookie> getCookiesFor(final String directedId, final String domain) {
        return this.queryCookies(directedId, domain);
    }
}
