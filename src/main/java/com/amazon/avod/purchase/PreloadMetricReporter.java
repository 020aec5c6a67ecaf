package com.amazon.avod.purchase;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.PreloadMetrics;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.perf.Profiler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Stateless reporter for preload and associate tag counters, so any instance gives the same
 * results.
 */
public class PreloadMetricReporter {
    /**
     * Every associate tag and market tag counter goes through here, so each carries the request
     * source; the partner name lookup counter does not.
     */
    private static void reportToPmetWithSource(@Nonnull final PreloadMetrics metricAndParam,
                                               @Nonnull final ImmutableList<MetricParameter> params,
                                               @Nonnull final AssociateTagRequestSource requestSource) {
        Profiler.reportCounterWithParameters(metricAndParam, params, MetricValueTemplates.combineIndividualParameters(null, requestSource));
    }


    /**
     * Notify PMET of an Associate Tag error.
     *
     * @param associateTagError A @link {@link com.amazon.avod.purchase.PreloadMetricReporter.AssociateTagError} that describes the
     *                          reason the error ocurred.
     */
    public void reportAssociateTagError(@Nonnull final AssociateTagError associateTagError,
                                        @Nonnull final AssociateTagRequestSource requestSource) {
        Preconditions.checkNotNull(associateTagError, "error");
        Preconditions.checkNotNull(requestSource, "requestSource");



        reportToPmetWithSource(PreloadMetrics.ASSOCIATE_TAG_ERROR, ImmutableList.of(associateTagError), requestSource);
    }

    /**
     * Notify PMET of an Associate Tag request.
     */
    public void reportAssociateTagRequest(@Nonnull final AssociateTagRequestSource requestSource) {
        Preconditions.checkNotNull(requestSource, "requestSource");

        // The type witness gives the empty list the MetricParameter element type the counter call
        // takes.
        reportToPmetWithSource(PreloadMetrics.ASSOCIATE_TAG_REQUEST, ImmutableList.<MetricParameter>of(), requestSource);
    }

    /**
     * Notify PMET of a successful receiving of an Associate Tag.
     *
     * @param partnerNameSource A {@link com.amazon.avod.purchase.PreloadMetricReporter.PartnerNameSource} that describes the source of the
     *                          partner name returned to the external library.
     */
    public void reportAssociateTagSuccess(@Nonnull final PartnerNameSource partnerNameSource,
                                          @Nonnull final AssociateTagRequestSource requestSource) {
        Preconditions.checkNotNull(partnerNameSource, "tagSource");
        Preconditions.checkNotNull(requestSource, "requestSource");

        reportToPmetWithSource(PreloadMetrics.ASSOCIATE_TAG_SUCCESS, ImmutableList.of(partnerNameSource), requestSource);
    }

    /**
     * Notify PMET that a Market Tag was requested, but one was not available to be sent in the request.
     *
     * @param marketTagUnavailableReason A {@link com.amazon.avod.purchase.PreloadMetricReporter.MarketTagUnavailableReason} that describes the
     *                                   reason why no Market Tag was available to be sent back to PIV.
     * @param requestSource why the tag was returned to the external library
     */
    public void reportMarketTagUnavailable(@Nonnull final MarketTagUnavailableReason marketTagUnavailableReason,
                                           @Nonnull final AssociateTagRequestSource requestSource) {
        Preconditions.checkNotNull(marketTagUnavailableReason, "reason");
        Preconditions.checkNotNull(requestSource, "requestSource");

        // The type witness widens the single reason to a MetricParameter list element.
        reportToPmetWithSource(PreloadMetrics.MARKET_TAG_UNAVAILABLE, ImmutableList.<MetricParameter>of(marketTagUnavailableReason), requestSource);
    }

    /**
     * Notify PMET that we have tried to lookup the partner name.
     *
     * @param partnerNameLookupResult A {@link com.amazon.avod.purchase.PreloadMetricReporter.PartnerNameLookupResult} that describes
     *                                the result of the lookup.
     */
    public void reportPartnerNameLookup(@Nonnull final PartnerNameLookupResult partnerNameLookupResult) {
        Preconditions.checkNotNull(partnerNameLookupResult, "result");

        // The cast fixes the type of the null so the call resolves; no request source is attached
        // to this counter.
        Profiler.reportCounterWithParameters(PreloadMetrics.PARTNER_NAME_LOOKUP, ImmutableList.of(partnerNameLookupResult),
                MetricValueTemplates.combineIndividualParameters((MetricParameter) null));
    }

    /**
     * The reported string, not the constant name, reaches the metric, so renaming a constant keeps
     * reported data continuous while editing its string starts a new series.
     */
    public static enum AssociateTagError implements MetricParameter {
        NO_TAG_SET("NoTagSet"),
        NOT_FOUND("NotFound");

        @Nonnull private final String mMetricName;

        AssociateTagError(final String metricName) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mMetricName;
        }
    }

    /**
     * The string, not the constant, is what gets reported; PRELOAD_MANAGER reports as
     * PreloadLibrary.
     */
    public static enum PartnerNameSource implements MetricParameter {
        /**
         * The preload library reported the partner name.
         */
        PRELOAD_MANAGER("PreloadLibrary"),
        /**
         * The partner name was found on the file system.
         */
        FILE_SYSTEM("FileSystem");

        @Nonnull private final String mMetricName;

        PartnerNameSource(final String metricName) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mMetricName;
        }
    }

    /**
     * Each reason is sent as its string, for example NOT_INITIALIZED as IdentityNotInitialized.
     */
    public static enum MarketTagUnavailableReason implements MetricParameter {
        NOT_INITIALIZED("IdentityNotInitialized"),
        NO_USER("NoUser"),
        NO_VCR("NoVcr"),
        NO_VCR_STRING("NoVcrString");

        @Nonnull private final String mMetricName;

        MarketTagUnavailableReason(final String metricName) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mMetricName;
        }
    }

    /**
     * The Success: or Failure: prefix is part of the reported string, so outcomes group by that
     * prefix.
     */
    public static enum PartnerNameLookupResult implements MetricParameter {
        FOUND_ON_DISK("Success:FoundOnDisk"),
        FOUND_IN_RESOURCES("Success:FoundInApk"),
        NOT_FOUND("Failure:NotFound");

        @Nonnull private final String mMetricName;

        PartnerNameLookupResult(final String metricName) {
            mMetricName = Preconditions.checkNotNull(metricName, "metricName");
        }

        @Override
        @Nonnull
        public String toReportableString() {
            return mMetricName;
        }
    }
}
