/*
 * Outcome values that can be used as metric parameters, each reporting its own constant name.
 */
package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;

import javax.annotation.Nonnull;

public enum Result implements MetricParameter {
    Success,
    Failure,
    UpToDate,
    Unknown,
    Cancelled;

    public static Result fromString(final String result) {
        // Matching ignores case, so "success" or "SUCCESS" maps to Success; null or any unmatched
        // text, including "unknown", falls through to Unknown.
        if ("Success".equalsIgnoreCase(result)) {
            return Success;
        } else if ("Failure".equalsIgnoreCase(result)) {
            return Failure;
        } else if ("UpToDate".equalsIgnoreCase(result)) {
            return UpToDate;
        } else if ("Cancelled".equalsIgnoreCase(result)) {
            return Cancelled;
        } else {
            return Unknown;
        }
    }

    @Override
    @Nonnull
    public String toReportableString() {
        // Reports the exact declared name, e.g. "UpToDate".
        return name();
    }
}
