// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.internal;

import com.amazonaws.AmazonClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The endpoints of the stand-ins: read from a system property, and only accepted when the host is
 * this machine (a loopback address).
 */
public final class LocalEndpoint {
    private LocalEndpoint() {
    }

    /**
     * @return the endpoint set in the system property, or null if none is set
     * @throws AmazonClientException if the endpoint does not name this machine
     */
    public static URL fromSetting(final String property) {
        final String value = System.getProperty(property);
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            final URL url = new URL(value.trim());
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                throw new AmazonClientException(String.format("%s must point at this machine: %s", property, value));
            }
            return url;
        } catch (final IOException e) {
            throw new AmazonClientException(String.format("Bad endpoint in %s: %s", property, value), e);
        }
    }

    /**
     * Posts a body to the endpoint.
     *
     * @return the response body
     * @throws AmazonClientException on a connection failure or a status other than 2xx
     */
    public static String post(final URL url, final String contentType, final byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            final int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new AmazonClientException(String.format("%s answered %d", url, status));
            }
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (final IOException e) {
            throw new AmazonClientException("Request to " + url + " failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
