/*
 * Immutable holder of an ad reporting agency name and a ping URL, built by Jackson from the
 * adReportingAgency and url JSON properties; either may be absent, so both getters can return
 * null.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

/**
 * A URL that an ad reporting agency is pinged at to audit the playback of a title.
 */
public class AuditPing {
    private final String mAdReportingAgency;
    private final String mUrl;

    @JsonCreator
    public AuditPing(@JsonProperty("adReportingAgency") @Nullable final String adReportingAgency,
            @JsonProperty("url") @Nullable final String url) {
        // No validation here: a missing JSON property is stored as null.
        mAdReportingAgency = adReportingAgency;
        mUrl = url;
    }

    @Nullable
    public String getAdReportingAgency() {
        return mAdReportingAgency;
    }

    @Nullable
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("adReportingAgency", mAdReportingAgency)
                .add("url", mUrl)
                .toString();
    }
}
