package com.amazon.avod.perf;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The marker of a page whose response is cached; it is triggered on each critical fetch of the
 * page and names the page in the page cache metrics.
 */
public class PageMarker extends Marker implements MetricParameter {
    private final String mReportableName;

    /**
     * @param name the marker's name
     * @param reportableName the page's name in metrics
     */
    public PageMarker(@Nonnull final String name, @Nonnull final String reportableName) {
        super(name);
        mReportableName = Preconditions.checkNotNull(reportableName, "reportableName");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return mReportableName;
    }
}
