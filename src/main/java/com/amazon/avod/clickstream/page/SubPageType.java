/*
 * Holds one reportable string as a sub page type parameter, checked non-null at construction and
 * used unchanged for reporting, toString, equals and hashCode.
 */
package com.amazon.avod.clickstream.page;

import com.amazon.avod.clickstream.ClickstreamParam;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The part of a page a clickstream event happened on.
 */
public class SubPageType implements ClickstreamParam {
    private final String mReportableString;

    /**
     * @param reportableString the exact string reported for this value
     */
    public SubPageType(@Nonnull final String reportableString) {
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
        // Exact class comparison rather than instanceof: new SubPageType("a") never equals a
        // PageType holding "a", nor an instance of a SubPageType subclass.
        if (that == null || that.getClass() != getClass()) {
            return false;
        }
        return mReportableString.equals(((SubPageType) that).mReportableString);
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal values always get equal hash
        // codes.
        return Objects.hashCode(mReportableString);
    }

    @Override
    public String toString() {
        return mReportableString;
    }
}
