/*
 * Immutable holder for the page values a clickstream event reports, kept as one map from reporting
 * name to value; equality, hash code and string form all come from that map alone.
 */
package com.amazon.avod.clickstream.page;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class PageInfo {
    private final ImmutableMap<String, String> mReportableData;

    /**
     * @param pageItems the reportable page values, keyed by their reporting names
     */
    public PageInfo(@Nonnull final ImmutableMap<String, String> pageItems) {
        mReportableData = pageItems;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof PageInfo)) {
            return false;
        }

        final PageInfo other = (PageInfo) o;
        // Guava's Objects.equal also copes with a null map on either side, so two instances are
        // equal exactly when their maps are.
        return Objects.equal(mReportableData, other.mReportableData);
    }

    @Nonnull
    public ImmutableMap<String, String> getReportableData() {
        return mReportableData;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mReportableData);
    }

    @Override
    public String toString() {
        return mReportableData.toString();
    }
}
