package com.amazon.avod.clickstream;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The kind of hit a clickstream event records: a page shown, or a touch on a page.
 */
public class HitType implements ClickstreamParam {
    /**
     * A page was shown.
     */
    public static final HitType PAGE_HIT = new HitType("pageHit");
    /**
     * The user touched an element of a page.
     */
    public static final HitType PAGE_TOUCH = new HitType("pageTouch");

    private final String mReportableString;

    /**
     * @param reportableString the exact string reported for this value
     */
    public HitType(@Nonnull final String reportableString) {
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
        return mReportableString.equals(((HitType) that).mReportableString);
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
