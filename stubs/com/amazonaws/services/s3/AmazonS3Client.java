// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.internal.LocalEndpoint;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Object storage client. Objects are put into a store on the device (system property
 * {@value #STORE_PROPERTY}, default the temp folder); signed links point at the storage endpoint set in
 * {@value #ENDPOINT_PROPERTY}, which must be this machine.
 */
public class AmazonS3Client {
    public static final String ENDPOINT_PROPERTY = "s3.endpoint";
    public static final String STORE_PROPERTY = "s3.store.dir";

    private final AWSCredentials mCredentials;
    private volatile boolean mShutdown;

    public AmazonS3Client(final AWSCredentials credentials) {
        mCredentials = credentials;
    }

    /**
     * Copies the file into the bucket's folder of the device store, under the key.
     */
    public void putObject(final String bucketName, final String key, final File file) {
        checkOpen();
        final File target = new File(new File(storeDir(), bucketName), key);
        final File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new AmazonClientException("Can't create " + parent);
        }
        try {
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            throw new AmazonClientException("Can't store " + key, e);
        }
    }

    /**
     * @return a link to the object, valid until the request's expiration, signed with the secret key
     * (HMAC-SHA256 over method, bucket, key, expiry and response content type)
     */
    public URL generatePresignedUrl(final GeneratePresignedUrlRequest request) {
        checkOpen();
        final URL endpoint = LocalEndpoint.fromSetting(ENDPOINT_PROPERTY);
        if (endpoint == null) {
            throw new AmazonClientException("No storage endpoint set in " + ENDPOINT_PROPERTY);
        }
        final long expires = request.getExpiration() == null
                ? System.currentTimeMillis() / 1000L + 900L
                : request.getExpiration().getTime() / 1000L;
        final String contentType = request.getResponseHeaders() == null
                ? null : request.getResponseHeaders().getContentType();
        final String stringToSign = String.format("GET\n%s\n%s\n%d\n%s", request.getBucketName(), request.getKey(),
                expires, contentType == null ? "" : contentType);
        final StringBuilder query = new StringBuilder()
                .append("AccessKeyId=").append(encode(mCredentials.getAWSAccessKeyId()))
                .append("&Expires=").append(expires);
        if (contentType != null) {
            query.append("&response-content-type=").append(encode(contentType));
        }
        query.append("&Signature=").append(encode(sign(stringToSign)));
        try {
            return new URL(endpoint, String.format("/%s/%s?%s", request.getBucketName(), request.getKey(), query));
        } catch (final MalformedURLException e) {
            throw new AmazonClientException("Bad object key " + request.getKey(), e);
        }
    }

    public void shutdown() {
        mShutdown = true;
    }

    private void checkOpen() {
        if (mShutdown) {
            throw new AmazonClientException("Client was shut down");
        }
    }

    private static File storeDir() {
        return new File(System.getProperty(STORE_PROPERTY, System.getProperty("java.io.tmpdir")), "s3-store");
    }

    private String sign(final String stringToSign) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mCredentials.getAWSSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            final byte[] digest = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (final GeneralSecurityException | IllegalArgumentException e) {
            throw new AmazonClientException("Can't sign the link", e);
        }
    }

    private static String encode(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
