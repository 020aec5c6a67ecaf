package com.amazon.avod.ads.http;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * Keeps the cookies that ad servers set, and gives them back on later requests to those servers.
 */
public interface HttpCookieStore {
    /**
     * @param url the URL about to be requested.
     * @return the value of the Cookie header for that URL, or null when there is none.
     */
    @Nullable
    String getCookie(URL url);

    /**
     * Stores a cookie that a response from the given URL set.
     *
     * @param url the URL that was requested.
     * @param cookie the value of a Set-Cookie header of the response.
     */
    void setCookie(URL url, String cookie);
}
