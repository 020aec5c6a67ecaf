package com.amazon.avod.pmet;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.metrics.pmet.util.Separator;
import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A MetricParameter type for Title ID.
 */
public class TitleIdPivot implements MetricParameter {

    @Nullable
    private final String mTitleId;
    /**
     * The caller's set is kept as is, and lookups use whatever it holds when toReportableString is
     * called.
     */
    private final Set<String> mTitleIdPivotsWhitelist;

    /**
     * Constructor for the TitleIdPivot class.
     * @param titleId the Title ID to report, null in case it was not possible to retrieve a Title ID
     * @param titleIdPivotsWhitelist a whitelist of Title ID pivots, with "Other" as the fallback value
     */
    public TitleIdPivot(@Nullable final String titleId, @Nonnull final Set<String> titleIdPivotsWhitelist) {
        mTitleId = titleId;
        // Only the whitelist is required; a null title ID is allowed and handled in
        // toReportableString.
        mTitleIdPivotsWhitelist = Preconditions.checkNotNull(titleIdPivotsWhitelist, "titleIdPivotsWhitelist");
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // A known ID is reported as a colon followed by the ID, with "Other" passed as the
        // fallback for IDs outside the whitelist. A null ID yields the shared unavailable string
        // instead, with no colon prefix.
        return (mTitleId != null) ? String.format("%s%s", Separator.COLON.toReportableString(),
                (new ReportableString(mTitleId, mTitleIdPivotsWhitelist, "Other")).toReportableString())
                : PlaybackPmetMetricReporter.UNAVAILABLE_REPORTABLE_STRING.toReportableString();
    }
}
