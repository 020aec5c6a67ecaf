package com.amazon.avod.locale.metrics;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

/**
 * How the string overrides of a locale were applied, as reported in the localization metrics.
 */
public enum StringOverrideApplyResult implements MetricParameter {
    /** The overrides of the locale itself were applied. */
    SuccessPrimary,
    /** The overrides of the fallback locale were applied. */
    SuccessFallback,
    /** No overrides could be applied. */
    Failure;

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }
}
