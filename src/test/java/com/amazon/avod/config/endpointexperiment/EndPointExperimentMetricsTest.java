/*
 * Checks that the endpoint switch counter reports under the END_POINT_EXPERIMENT component.
 */
package com.amazon.avod.config.endpointexperiment;

import static org.junit.Assert.assertEquals;

import com.amazon.avod.metrics.pmet.MetricComponent;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

/**
 * The endpoint switch counters are reported under the endpoint experiment's component.
 */
public class EndPointExperimentMetricsTest {
    @Test
    public void anEndpointSwitchCounterIsReportedUnderTheEndpointExperiment() {
        // Formatting with empty parameter lists is enough to produce a metric whose source is the
        // component.
        assertEquals(MetricComponent.END_POINT_EXPERIMENT, EndPointExperimentMetrics.END_POINT_SWITCH_EDGE_CACHE
                .format(ImmutableList.<MetricParameter>of(), ImmutableList.<ImmutableList<MetricParameter>>of())
                .getSource());
    }
}
