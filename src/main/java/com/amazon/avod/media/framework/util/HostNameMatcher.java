package com.amazon.avod.media.framework.util;

import com.google.common.base.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Helps when dealing with URL hostnames in order to check for naming equality.
 * <p>
 * {@code matches(urlWithHost)} returns true if the hostname of the URL is equal to one of the
 * Strings in {@code domains} or if the hostname of the URL ends with "." concatenated with one of
 * the {@code domains}.
 */
public class HostNameMatcher {
    private final Iterable<String> mDomains;

    /**
     * Creates a matcher given a set of domains.
     *
     * @param domains Must be safe to use in multiple threads.
     */
    public HostNameMatcher(@Nonnull final Iterable<String> domains) {
        mDomains = Preconditions.checkNotNull(domains);
    }

    /**
     * @param urlWithHost A URL from which to extract the hostname.
     */
    public boolean matches(@Nonnull final String urlWithHost) throws MalformedURLException {
        // An unparseable string throws MalformedURLException before any domain is checked.
        return matches(new URL(Preconditions.checkNotNull(urlWithHost)));
    }

    @SuppressWarnings("JavaDoc")
    public boolean matches(@Nonnull final URL urlWithHost) {
        Preconditions.checkNotNull(urlWithHost);
        final String hostName = urlWithHost.getHost();
        for (final String domain : mDomains) {
            // The leading dot keeps "notexample.com" from matching "example.com" while
            // "a.example.com" still matches. The comparison is case-sensitive.
            if (hostName.endsWith("." + domain) || hostName.equals(domain)) {
                return true;
            }
        }
        return false;
    }
}
