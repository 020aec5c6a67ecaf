/*
 * Supplies the CDN pivot value for playback metrics. A non-null CDN name is handed, with the
 * whitelist and the label "Other", to ReportableString. A null name falls back to
 * PlaybackPmetMetricReporter's shared unavailable string.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CdnPivot implements MetricParameter {
    private final String mCdn;
    private final Set<String> mCdnPivotsWhitelist;

    /**
     * The CDN may be null, but a null whitelist throws NullPointerException here at construction.
     */
    public CdnPivot(@Nullable final String cdn, @Nonnull final Set<String> cdnPivotsWhitelist) {
        mCdn = cdn;
        mCdnPivotsWhitelist = Preconditions.checkNotNull(cdnPivotsWhitelist, "cdnPivotsWhitelist");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return (mCdn != null)
                ? new ReportableString(mCdn, mCdnPivotsWhitelist, "Other")
                .toReportableString()
                : PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.toReportableString();
    }
}
