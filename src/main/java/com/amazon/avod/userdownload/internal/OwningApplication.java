/*
 * Lists the applications a download can belong to, each holding a fixed label that
 * toReportableString hands to metrics reporting. The constructor rejects a null label with a
 * NullPointerException, so every constant has a non-null label.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enum representing the downloader applications 
 */
public enum OwningApplication implements MetricParameter {
    AMAZON_VIDEO("AmazonVideo"),
    READY_NOW("ReadyNow"),
    FREETIME("Freetime"),
    SDK_EXAMPLE("SdkExample"),
    UNKNOWN("Unknown");

    private final String mName;

    OwningApplication(final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * @return The reportable string of this OwningApplication.
     */
    @Override
    @Nonnull
    public String toReportableString() {
        return mName;
    }
}
