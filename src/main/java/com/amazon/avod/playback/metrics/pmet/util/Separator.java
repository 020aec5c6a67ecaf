/*
 * Provides fixed delimiter strings as metric parameters; toReportableString returns each
 * constant's text unchanged, so callers can place it between name parts.
 */
package com.amazon.avod.playback.metrics.pmet.util;

import com.amazon.avod.playback.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Represents various delimiters used by metrics.
 */
public enum Separator implements MetricParameter
{
    DASH("-"),
    COLON(":"),
    NO_SEPARATOR(""),
    ;

    private final String mValue;

    Separator(final String value) {
        // Fails at enum initialization if a value is null, so toReportableString never returns
        // null.
        mValue = Preconditions.checkNotNull(value, "value");
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return mValue;
    }
}
