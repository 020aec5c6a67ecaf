package com.amazon.identity.auth.device.framework.security;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Opens connections for the sign-in library: HTTPS only, except to this machine itself.
 */
public final class SecureConnectionFactory {
    private SecureConnectionFactory() {
    }

    /**
     * @throws IOException for a plain-HTTP URL to another host
     */
    public static URLConnection openConnection(final URL url) throws IOException {
        final String host = url.getHost();
        final boolean local = "localhost".equals(host) || "127.0.0.1".equals(host) || "::1".equals(host);
        if (!"https".equalsIgnoreCase(url.getProtocol()) && !local) {
            throw new IOException("Refusing an insecure connection to " + host);
        }
        return url.openConnection();
    }
}
