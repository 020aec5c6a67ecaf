package com.amazon.avod.media.framework.util;

import android.net.Uri;

import java.net.URL;

/**
 * Utility class to provide common functions for working with URLs.
 */
public class UrlUtils {

    /*
     * Private constants.
     */
    private static final String FILE_SCHEME = "file";

    /**
     * Validates that a url is https.
     * 
     * @param url
     *            the url we want to teset.
     * @return true of the url is not null and starts with HTTPS, false otherwise.
     */
    public static boolean isHttpsUrl(final String url) {
        return url != null && url.length() > 7 && url.substring(0, 8).equalsIgnoreCase("https://");
    }

    /**
     * Check whether the {@link Uri} is local.
     *
     * @param uri
     *            Media Uri.
     * @return True if it is recognized as a local {@link Uri}.
     */
    public static boolean isLocal(final Uri uri) {
        // The Uri must be non-null. A relative Uri has a null scheme and is not local.
        return isLocalProtocol(uri.getScheme());
    }

    /**
     * Check whether the {@link URL} is local.
     *
     * @param url
     *            Media URL.
     * @return True if it is recognized as a local URL.
     */
    public static boolean isLocal(final URL url) {
        return isLocalProtocol(url.getProtocol());
    }

    private static boolean isLocalProtocol(final String protocol) {
        // The scheme must be exactly "file", lowercase. A null protocol returns false.
        return protocol != null && protocol.equals(FILE_SCHEME);
    }

}
