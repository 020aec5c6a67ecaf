// Stand-in for the cloud SDK (com.amazonaws.*), the maker's library that no package registry serves here.
// Written from the callers in this project. Records stay on the device; anything sent goes only to an
// endpoint given by a setting (a Java system property) that must name this machine.
package com.amazonaws.mobileconnectors.pinpoint;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Regions;

/**
 * Settings of the analytics client: app, region and credentials.
 */
public class PinpointConfiguration {
    private final Context mContext;
    private final String mAppId;
    private final Regions mRegion;
    private final AWSCredentialsProvider mCredentialsProvider;

    public PinpointConfiguration(final Context context, final String appId, final Regions region,
            final AWSCredentialsProvider credentialsProvider) {
        mContext = context;
        mAppId = appId;
        mRegion = region;
        mCredentialsProvider = credentialsProvider;
    }

    public Context getAppContext() {
        return mContext;
    }

    public String getAppId() {
        return mAppId;
    }

    public Regions getRegion() {
        return mRegion;
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return mCredentialsProvider;
    }
}
