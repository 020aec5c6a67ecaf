package com.amazon.avod.metrics.pmet;

import com.amazon.avod.cache.CacheUpdatePolicy;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.MetricValueTemplates;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.amazon.avod.perf.PageMarker;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Metrics of the page caches: where a page's data came from when a page asked for it. The name
 * takes the page's marker; the stale metrics also break down by the cache's update policy.
 */
public enum PageCacheMetrics implements EnumeratedCounterMetricTemplate {
    /** Served from a cache that was still fresh. */
    FETCH_CACHE_FRESH(new MetricNameTemplate("PageCache:CacheFresh:",
            ImmutableList.<Class<? extends MetricParameter>>of(PageMarker.class)),
            MetricValueTemplates.counterOnly()),

    /** Served from a cache whose time to live had passed. */
    FETCH_CACHE_STALE(new MetricNameTemplate("PageCache:CacheStale:",
            ImmutableList.<Class<? extends MetricParameter>>of(PageMarker.class)),
            MetricValueTemplates.defaultBuilder().add("UpdatePolicy:", CacheUpdatePolicy.class).build()),

    /** How long past its time to live a stale cache was when served (reported as a timer). */
    FETCH_CACHE_STALENESS_AGE(new MetricNameTemplate("PageCache:StalenessAge:",
            ImmutableList.<Class<? extends MetricParameter>>of(PageMarker.class)),
            MetricValueTemplates.defaultBuilder().add("UpdatePolicy:", CacheUpdatePolicy.class).build()),

    /** Not cached: fetched from the network. */
    FETCH_NETWORK(new MetricNameTemplate("PageCache:Network:",
            ImmutableList.<Class<? extends MetricParameter>>of(PageMarker.class)),
            MetricValueTemplates.counterOnly());

    private final MetricNameTemplate mNameTemplate;
    private final MetricValueTemplates mValueTemplates;

    PageCacheMetrics(@Nonnull final MetricNameTemplate nameTemplate, @Nonnull final MetricValueTemplates valueTemplates) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
        mValueTemplates = Preconditions.checkNotNull(valueTemplates, "valueTemplates");
    }

    @Override
    public ValidatedCounterMetric format(final ImmutableList<MetricParameter> nameParameters,
            final ImmutableList<ImmutableList<MetricParameter>> valueParameters) {
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), mValueTemplates.format(valueParameters),
                MetricComponent.SERVICE_RESPONSE_CACHE);
    }
}
