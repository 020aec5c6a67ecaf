package com.amazon.avod.media;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Media quality options, each with a corresponding numerical value and metric name.
 */
public enum MediaQuality implements MetricParameter {
    /**
     * The numbers are not in declaration order and are the values converted by getIntValue and
     * getOptionFromInt. Keep them unique, since lookup returns the first constant that matches.
     */
    HIGHEST(4, "Unrestricted"),
    HIGH(1, "Best"),
    MEDIUM(3, "Better"),
    LOW(2, "Good"),
    LOWEST(5, "DataSaver");

    private final int mValue;
    private final String mMetricName;

    private MediaQuality(final int value, final String metricName) {
        mValue = value;
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }

    /**
     * Returns the media quality enum value as a numerical value.
     *
     * @param mediaQuality
     *            An instance of enum {@link MediaQuality} for which the value which is requested.
     * @return
     *            the numerical value as an integer for the given {@link MediaQuality}.
     */
    public static int getIntValue(@Nonnull final MediaQuality mediaQuality) {
        // A null argument throws NullPointerException.
        return mediaQuality.mValue;
    }

    /**
     * Converts to provided media quality value to the appropriate enum.
     * <p>
     * If there is no match {@link #LOW} will be returned.
     * </p>
     *
     * @param mediaQualityNumber
     *            A numerical value which will be matched to the appropriate {@link MediaQuality}
     *            enum.
     * @return
     *            The appropriate {@link MediaQuality} for the supplied media quality value.
     */
    public static MediaQuality getOptionFromInt(final int mediaQualityNumber) {
        // Any unmatched number, including zero or a negative, maps to LOW (value 2).
        final MediaQuality defaultQualityOption = LOW;
        for (final MediaQuality quality : MediaQuality.values()) {
            if (quality.mValue == mediaQualityNumber) {
                return quality;
            }
        }
        return defaultQualityOption;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        // Reports the metric name, such as "Best" for HIGH, not the constant name.
        return mMetricName;
    }
}
