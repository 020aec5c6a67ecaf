/*
 * Immutable value holding one CDN's connection details plus timing data that is the same for every
 * CDN of a stream; SyeCdnSelector.fromSpecs builds these and rotates among them.
 */
package com.amazon.avod.playback.sye.resources;

import com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

/**
 * Holds CDN data required by SYE streaming library.
 */
@Immutable
public class SyeCdn {
    /**
     * Marker for a DVR window that is not known; this class never checks for it, and the
     * constructor stores whatever value it is given.
     */
    public static final int INVALID_DVR_DURATION = -1;

    private final String mUrl;
    private final String mCredential;
    private final String mCdnName;
    private final String mChannelId;
    private final String mUrlSetId;
    private final int mDvrDurationMillis;
    private final long mStartUtcMillis;
    private final long mDurationMillis;

    /**
     * The five strings must be non-null, or a NullPointerException names the parameter; the three
     * numbers are stored unchecked, and fromSpecs passes -1 as the start time when none is known.
     */
    public SyeCdn(final String url, final String credential, final String cdnName,
            final String channelId, final String urlSetId, final int dvrDurationMillis,
            final long startUtcMillis, final long durationMillis) {
        mUrl = Preconditions.checkNotNull(url, "url");
        mCredential = Preconditions.checkNotNull(credential, "credential");
        mCdnName = Preconditions.checkNotNull(cdnName, "cdnName");
        mChannelId = Preconditions.checkNotNull(channelId, "channelId");
        mUrlSetId = Preconditions.checkNotNull(urlSetId, "urlSetId");
        mDvrDurationMillis = dvrDurationMillis;
        mStartUtcMillis = startUtcMillis;
        mDurationMillis = durationMillis;
    }

    public String getCdnName() {
        return mCdnName;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getCredential() {
        return mCredential;
    }

    public long getDurationMillis() {
        return mDurationMillis;
    }

    public int getDvrDurationMillis() {
        return mDvrDurationMillis;
    }

    public long getStartUtcMillis() {
        return mStartUtcMillis;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getUrlSetId() {
        return mUrlSetId;
    }
}
