// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.services.s3.model;

import java.util.Date;

/**
 * What a signed link grants: one object of a bucket, until an expiration time.
 */
public class GeneratePresignedUrlRequest {
    private final String mBucketName;
    private final String mKey;
    private Date mExpiration;
    private ResponseHeaderOverrides mResponseHeaders;

    public GeneratePresignedUrlRequest(final String bucketName, final String key) {
        mBucketName = bucketName;
        mKey = key;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getKey() {
        return mKey;
    }

    public Date getExpiration() {
        return mExpiration;
    }

    public void setExpiration(final Date expiration) {
        mExpiration = expiration;
    }

    public ResponseHeaderOverrides getResponseHeaders() {
        return mResponseHeaders;
    }

    public void setResponseHeaders(final ResponseHeaderOverrides responseHeaders) {
        mResponseHeaders = responseHeaders;
    }
}
