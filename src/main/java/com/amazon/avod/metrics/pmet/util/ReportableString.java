package com.amazon.avod.metrics.pmet.util;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link MetricParameter} with a variable value. Intended for use with the string passed by the metric user.
 */
public class ReportableString implements MetricParameter {
    private final String mValue;

    /**
     * @param originalString Unsanitized string passed by the metric user. If found in whitelist, use it. If not, use fallback
     * @param whitelist list of approved string values
     * @param fallback fallback string to use if {@code originalString} not found in whitelist
     */
    public ReportableString(@Nonnull final String originalString,
                            @Nonnull final Set<String> whitelist,
                            @Nonnull final String fallback) {
        // The whitelist test is an exact membership check. Any value not in the set falls back.
        final String value = Preconditions.checkNotNull(whitelist, "whitelist").contains(originalString) ? originalString : fallback;
        mValue = value;
        // This is checked after the fallback is chosen, so an empty fallback fails only when it is
        // used. An empty original that is whitelisted also fails. Once constructed, the value is
        // never null or empty.
        Preconditions.checkState(!Strings.isNullOrEmpty(mValue), "ReportableString cannot report a null/empty value");
    }

    @Override
    @Nonnull
    public String toReportableString() {
        return mValue;
    }
}
