package com.amazon.avod.config.endpointexperiment;

import com.amazon.avod.metrics.pmet.EnumeratedCounterMetricTemplate;
import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.metrics.pmet.internal.MetricNameTemplate;
import com.amazon.avod.metrics.pmet.internal.ValidatedCounterMetric;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Metric definitions to report about our usage of the Endpoint Experiment.
 */
public enum EndPointExperimentMetrics implements EnumeratedCounterMetricTemplate {
    /** The URL was switched to the default endpoint due to experiment being turned off and we used default url.*/
    END_POINT_SWITCH_DEFAULT(new MetricNameTemplate("EP_SW_DEFAULT")),

    /** The URL was switched to the default endpoint due to experiment being turned off and we used fallback url.*/
    END_POINT_SWITCH_DEFAULT_FALLBACK_URL(new MetricNameTemplate("EP_SW_FALLBACK")),

    /** The URL was switched to an edge cache endpoint.*/
    END_POINT_SWITCH_EDGE_CACHE(new MetricNameTemplate("EP_SW_EDGE_CACHE")),

    /** The URL was switched to an edge cache endpoint, but in the fallback state.*/
    END_POINT_SWITCH_EDGE_CACHE_FALLBACK_URL(new MetricNameTemplate("EP_SW_EDGE_CACHE_FALLBACK"));

    /**
     * Each constant has one fixed name template, for example END_POINT_SWITCH_DEFAULT reports
     * under "EP_SW_DEFAULT".
     */
    private final MetricNameTemplate mNameTemplate;

    EndPointExperimentMetrics(@Nonnull final MetricNameTemplate nameTemplate) {
        mNameTemplate = Preconditions.checkNotNull(nameTemplate, "nameTemplate");
    }

    @Override
    public ValidatedCounterMetric format(@Nonnull final ImmutableList<MetricParameter> nameParameters,
            @Nonnull final ImmutableList<ImmutableList<MetricParameter>> parameterLists) {
        Preconditions.checkNotNull(nameParameters, "nameParameters");

        // The counter name comes from this constant's template filled with nameParameters. The
        // metric is built as a counter only.
        return new ValidatedCounterMetric(mNameTemplate.format(nameParameters), COUNTER_ONLY, MetricComponent.END_POINT_EXPERIMENT);
    }
}
