/*
 * Holds one media report as an immutable value: an optional row id plus a required app instance id
 * and payload.
 */
package com.amazon.avod.media.events.dao;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Data Transfer Object wrapper.
 */
public class MediaReportRecord {
    /**
     * Null until the record has been stored; MediaReportDAO.insert returns a new record that
     * carries the row id.
     */
    private final Long mId;
        private final String mAppInstanceId;
        private final String mPayload;

    /**
     * Creates a record without an ID.
     */
    public MediaReportRecord(
            @Nonnull final String appinstanceId,
            @Nonnull final String payload) {
        this(null, appinstanceId, payload);
    }

    public MediaReportRecord(
            @Nullable final Long mId,
            @Nonnull final String appinstanceId,
            @Nonnull final String payload) {
        this.mId = mId;
        // Both strings are checked here, so a null argument throws a NullPointerException whose
        // message names that argument.
        this.mAppInstanceId = Preconditions.checkNotNull(appinstanceId, "appInstanceId");
        this.mPayload = Preconditions.checkNotNull(payload, "payload");
    }

    public String getAppInstanceId () {
        return mAppInstanceId;
    }
    public Long getId() {
        return mId;
    }

    public String getPayload() {
        return mPayload;
    }
}
