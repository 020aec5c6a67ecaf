// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.internal;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;

/**
 * Always supplies the credentials it was given.
 */
public class StaticCredentialsProvider implements AWSCredentialsProvider {
    private final AWSCredentials mCredentials;

    public StaticCredentialsProvider(final AWSCredentials credentials) {
        mCredentials = credentials;
    }

    @Override
    public AWSCredentials getCredentials() {
        return mCredentials;
    }
}
