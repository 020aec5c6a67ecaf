package com.amazon.avod.util;

import android.net.Uri;

import com.amazon.bolthttp.Request;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class URLUtils {
    private URLUtils() { }

    private static final String REMOVE_URL_PROTOCOL_AND_WWW_PATTERN = "^(http(?>s?)://www\\.|http(?>s?)://|www\\.)";
    
    /**
     * Creates a URL object from a String and encodes the URL's parts so that it can be used where encoded URL's are
     * mandatory.
     */
    @Nonnull
    public static String createEncodedURL(@Nonnull final String url) throws MalformedURLException, URISyntaxException {
        Preconditions.checkNotNull(url);
        final URL myUrl = new URL(url);
        // The multi-argument URI constructor quotes characters that are illegal in each component,
        // and toASCIIString escapes non-ASCII characters.
        final URI uri = new URI(myUrl.getProtocol(), myUrl.getUserInfo(), myUrl.getHost(), myUrl.getPort(),
                myUrl.getPath(), myUrl.getQuery(), myUrl.getRef());
        return uri.toASCIIString();
    }

    @Nonnull
    public static URL createUrlOrThrow(@Nonnull final String url) {
        try {
            return new URL(url);
        } catch (final MalformedURLException mue) {
            // Turns the checked exception into an unchecked one, for callers passing a string
            // already known to be a well-formed URL.
            throw new IllegalArgumentException(mue);
        }
    }

    @Nonnull
    public static ImmutableMap<String, String> getRequestParameters(final Request<?> request) {
        final Uri uri = Uri.parse(request.getUrl().toString());
        // Names come from a set, so a repeated parameter appears once in the map, mapped to its
        // first value.
        final Set<String> paramsNames = uri.getQueryParameterNames();

        final ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (final String paramName : paramsNames) {
            builder.put(paramName, uri.getQueryParameter(paramName));
        }
        return builder.build();
    }

    /** @return null if the string does not describe a well-formed URL. */
    @Nullable
    public static URL nullWhenMalformed(@Nullable final String urlString) {
        if (urlString == null) {
            return null;
        } else {
            try {
                return new URL(urlString);
            } catch (final MalformedURLException | IllegalArgumentException e) {
                return null;
            }
        }
    }

    /**
     * Replaces "http://", "https://", "http://www.", "https://www." or "www." at beginning of provided URL string
     * with empty string.
     * 
     * @param url string to prettify
     * @return prettified URL string with the leading protocol and/or "www." removed
     */
    public static String prettifyUrl(@Nonnull final String url) {
        Preconditions.checkNotNull(url, "urlString");
        return url.replaceFirst(REMOVE_URL_PROTOCOL_AND_WWW_PATTERN, "");
    }
    
    @Nullable
    public static URL resolve(@Nullable final URL baseUrl, @Nullable final String url) throws MalformedURLException {
        URL resolvedUrl = null;
        if (url != null) {
            // Any string starting with a scheme followed by "://" is parsed as absolute. Other strings need a base URL,
            // and without one the result is null.
            if (url.matches("(?s)[a-zA-Z][a-zA-Z0-9+.\\-]*://.*")) {
                //The href is a full url, construct it normally.
                resolvedUrl = new URL(url);
            } else if (baseUrl != null) {
                //The href is relative. Construct using base.
                resolvedUrl = new URL(baseUrl, url);
            }
        }
        return resolvedUrl;
    }
}
