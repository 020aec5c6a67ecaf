/*
 * Defines the preload associate tag counter metrics as enum constants, each pairing a name
 * template with value templates. A caller picks a constant and calls format with name and value
 * parameters. The name template appends the name parameters to its base, and the value templates
 * format the value parameters. Both results go into a ValidatedCounterMetric tagged with the
 * PRELOADS component. The constants hold no mutable state.
 */
package com.amazon.avod.metrics.pmet;

import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.purchase.AssociateTagRequestSource;
import com.amazon.avod.purchase.PreloadMetricReporter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Metrics of preloaded installs: the associate tag requests of partners and their outcome. The
 * associate tag metrics break down by the source of the request.
 */
public enum PreloadMetrics implements EnumeratedCounterMetricTemplate {
    /**
     * The name takes one AssociateTagError parameter: one reporting as E gives
     * "Preload:AssociateTag:Error:E". A parameter of another class is left out, giving the base
     * alone.
     */
    ASSOCIATE_TAG_ERROR(new MetricNameTemplate("Preload:AssociateTag:Error:",
            ImmutableList.<Class<? extends MetricParameter>>of(PreloadMetricReporter.AssociateTagError.class)),
            bySource()),

    /**
     * With no name parameters, every report of this constant shares the one name
     * "Preload:AssociateTag:Request".
     */
    ASSOCIATE_TAG_REQUEST(new MetricNameTemplate("Preload:AssociateTag:Request"), bySource()),

    ASSOCIATE_TAG_SUCCESS(new MetricNameTemplate("Preload:AssociateTag:Success:",
            ImmutableList.<Class<? extends MetricParameter>>of(PreloadMetricReporter.PartnerNameSource.class)),
            bySource()),

    MARKET_TAG_UNAVAILABLE(new MetricNameTemplate("Preload:MarketTagUnavailable:",
            ImmutableList.<Class<? extends MetricParameter>>of(PreloadMetricReporter.MarketTagUnavailableReason.class)),
            bySource()),

    /**
     * Uses counterOnly rather than bySource, so lookups are not broken down by request source.
     */
    PARTNER_NAME_LOOKUP(new MetricNameTemplate("Preload:PartnerNameLookup:",
            ImmutableList.<Class<? extends MetricParameter>>of(PreloadMetricReporter.PartnerNameLookupResult.class)),
            MetricValueTemplates.counterOnly());

    private final MetricNameTemplate mNameTemplate;
    private final MetricValueTemplates mValueTemplates;

    PreloadMetrics(@Nonnull final MetricNameTemplate nameTemplate, @Nonnull final MetricValueTemplates valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    /**
     * Builds a fresh value template set on each call, adding a "Source:" entry that takes an
     * AssociateTagRequestSource parameter. It is used by every constant except
     * PARTNER_NAME_LOOKUP.
     */
    private static MetricValueTemplates bySource() {
        return MetricValueTemplates.defaultBuilder().add("Source:", AssociateTagRequestSource.class).build();
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        // Name and values are formatted independently, so a bad name parameter does not affect the
        // values.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), mValueTemplates.format(valueParameters),
                MetricComponent.PRELOADS);
    }
}
