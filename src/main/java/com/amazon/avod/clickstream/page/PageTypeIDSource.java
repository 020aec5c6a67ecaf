package com.amazon.avod.clickstream.page;

import com.amazon.avod.clickstream.ClickstreamParam;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * What the page type id of a page is (e.g. an ASIN), sent with it.
 */
public class PageTypeIDSource implements ClickstreamParam {
    private final String mReportableString;

    /**
     * @param reportableString the exact string reported for this value
     */
    public PageTypeIDSource(@Nonnull final String reportableString) {
        mReportableString = Preconditions.checkNotNull(reportableString, "reportableString");
    }

    @Override
    @Nonnull
    public String getReportableString() {
        return mReportableString;
    }

    @Override
    public boolean equals(final Object that) {
        if (that == this) {
            return true;
        }
        if (that == null || that.getClass() != getClass()) {
            return false;
        }
        return mReportableString.equals(((PageTypeIDSource) that).mReportableString);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mReportableString);
    }

    @Override
    public String toString() {
        return mReportableString;
    }
}
