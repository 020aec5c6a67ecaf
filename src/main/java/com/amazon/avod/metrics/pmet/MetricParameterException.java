package com.amazon.avod.metrics.pmet;

/**
 * An exception that reports itself as a {@link MetricParameter}, e.g. as the failure reason of a
 * metric, rather than by its class name.
 */
public interface MetricParameterException extends MetricParameter {
}
