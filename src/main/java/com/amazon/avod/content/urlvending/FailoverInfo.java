/*
 * Immutable pair of the URL set id to fail over to and the FailoverMode to use, built by Jackson
 * from the urlSetId and failoverMode JSON properties.
 */
package com.amazon.avod.content.urlvending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Where to fail over to from a URL set: the id of the URL set to switch to, and how.
 */
public class FailoverInfo {
    private final String mUrlSetId;
    private final FailoverMode mFailoverMode;

    @JsonCreator
    public FailoverInfo(@JsonProperty("urlSetId") @Nonnull final String urlSetId,
            @JsonProperty("failoverMode") @Nonnull final FailoverMode failoverMode) {
        // Both arguments are required: JSON missing either property fails construction with a
        // NullPointerException naming it, so the getters never return null.
        mUrlSetId = Preconditions.checkNotNull(urlSetId, "urlSetId");
        mFailoverMode = Preconditions.checkNotNull(failoverMode, "failoverMode");
    }

    @Nonnull
    public String getUrlSetId() {
        return mUrlSetId;
    }

    @Nonnull
    public FailoverMode getFailoverMode() {
        return mFailoverMode;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("urlSetId", mUrlSetId)
                .add("failoverMode", mFailoverMode)
                .toString();
    }
}
