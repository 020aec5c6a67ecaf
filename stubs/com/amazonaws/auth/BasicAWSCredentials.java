// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.auth;

/**
 * Credentials given as a fixed access key and secret.
 */
public class BasicAWSCredentials implements AWSCredentials {
    private final String mAccessKey;
    private final String mSecretKey;

    public BasicAWSCredentials(final String accessKey, final String secretKey) {
        if (accessKey == null || secretKey == null) {
            throw new IllegalArgumentException("Access key and secret key can't be null");
        }
        mAccessKey = accessKey;
        mSecretKey = secretKey;
    }

    @Override
    public String getAWSAccessKeyId() {
        return mAccessKey;
    }

    @Override
    public String getAWSSecretKey() {
        return mSecretKey;
    }
}
