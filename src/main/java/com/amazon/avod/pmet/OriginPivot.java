/*
 * Supplies the origin pivot value for playback metrics. A non-null origin is handed, with the
 * whitelist and the label "Other", to ReportableString. A null origin yields
 * PlaybackPmetMetricReporter's shared unavailable string.
 */
package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class OriginPivot implements MetricParameter {
    private final String mOrigin;
    private final Set<String> mOriginPivotsWhitelist;

    /**
     * The origin may be null, but a null whitelist throws NullPointerException at construction, so
     * toReportableString never meets a null whitelist.
     */
    public OriginPivot(@Nullable final String origin, @Nonnull final Set<String> originPivotsWhitelist) {
        mOrigin = origin;
        mOriginPivotsWhitelist = Preconditions.checkNotNull(originPivotsWhitelist, "originPivotsWhitelist");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return (mOrigin != null)
                ? new ReportableString(mOrigin, mOriginPivotsWhitelist, "Other")
                .toReportableString()
                : PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.toReportableString();
    }
}
