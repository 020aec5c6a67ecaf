package com.amazon.avod.util.display.metrics;

import com.amazon.avod.annotate.Positive;
import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Enum representing the various values of the smallestScreenWidthDp that are considered
 * for PMETs. {@link #DP_0} was included to reflect devices which are less than
 * {@link #DP_240}.
 */
public enum SmallestWidth implements MetricParameter {

    /**
     * This is the lowest bound of available possibilities
     */
    DP_0("sw0dp"),
    /**
     * Smallest width of at least 240dp
     */
    DP_240("sw240dp"),
    /**
     * Smallest width of at least 360dp
     */
    DP_360("sw360dp"),
    /**
     * Smallest width of at least 480dp
     */
    DP_480("sw480dp"),
    /**
     * Smallest width of at least 600dp
     */
    DP_600("sw600dp"),
    /**
     * Smallest width of at least 800dp
     */
    DP_800("sw800dp");

    private final String mMetricName;

    SmallestWidth(final String metricName) {
        // This string is the value reported by toReportableString, e.g. "sw600dp", and becomes the
        // second half of ConfigurationCache's pivot string.
        mMetricName = Preconditions.checkNotNull(metricName, "metricName");
    }

    /**
     * Will generate an enum which represents the supplied value.
     * <br>
     * Minimum value is {@link #DP_0} for all usages not within the predefined range.
     *
     * @param smallestWidthDp density-independent pixel width to map the appropriate {@link SmallestWidth}
     *   value to
     * @return {@link SmallestWidth} (which will be {@link #DP_0} if smallestWidthDp is
     *   less than the lowest enum matching this logic
     */
    public static @Nonnull SmallestWidth getSmallestWidth(final @Positive int smallestWidthDp) {
        // Zero and negative values are rejected rather than mapped to DP_0, so DP_0 covers 1 to
        // 239.
        Preconditions2.checkPositive(smallestWidthDp, "smallestWidth");

        // Each lower bound is inclusive: 239 gives DP_0, 240 gives DP_240, 359 gives DP_240 and
        // 360 gives DP_360. Everything from 800 upward is DP_800.
        if (smallestWidthDp < 240) {
            return DP_0;
        } else if (smallestWidthDp < 360) {
            return DP_240;
        } else if (smallestWidthDp < 480) {
            return DP_360;
        } else if (smallestWidthDp < 600) {
            return DP_480;
        } else if (smallestWidthDp < 800) {
            return DP_600;
        } else {
            return DP_800;
        }
    }

    @Override
    public @Nonnull String toReportableString() {
        return mMetricName;
    }
}
