package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;

/**
 * A factory for creating {@link com.amazon.avod.content.smoothstream.quality.QualityLevelClamper}
 * with device capability and server configurable limits.
 */
public class QualityLevelClamperFactory {
    /**
     * Bits per kilobit as given by DataUnit, cast to int.
     */
    private static final int BITS_IN_A_KILO_BIT = (int)DataUnit.KILOBITS.toBits(1.0f);
    // the max value that can be converted safely from kilobit to bit.
    private static final int KILO_BIT_CEILING = Integer.MAX_VALUE / BITS_IN_A_KILO_BIT;

    /**
     * Supplies the bitrate and resolution ranges for the server-configurable clampers.
     */
    private final ContentSessionConfiguration mHeuristicConfig;

    public QualityLevelClamperFactory(final ContentSessionConfiguration heuristicConfig) {
        mHeuristicConfig = heuristicConfig;
    }

    /**
     * Creates a new clamper that provide quality level based on device capability such as decoder
     * and cpu performance.
     */
    public QualityLevelClamper newDeviceCapabilityBasedQualityLevelClamper(final Manifest manifest,
        final int maxSupportedBitrate) {
        // Only bitrate is limited, from 0 to maxSupportedBitrate inclusive. Range.closed throws
        // IllegalArgumentException if that value is negative.
        return new QualityLevelClamper(manifest, Range.closed(0, maxSupportedBitrate),
            Range.closed(0, Integer.MAX_VALUE),
            Range.closed(0, Integer.MAX_VALUE));
    }

    /**
     * Creates a new clamper based on the server heuristics configuration.
     */
    public QualityLevelClamper newServerConfigurableQualityLevelClamper(final Manifest manifest) {
        return new QualityLevelClamper(manifest,
                mHeuristicConfig.getBitrateRange(),
                mHeuristicConfig.getHorizontalResolutionRange(),
                mHeuristicConfig.getVerticalResolutionRange());
    }

    /**
     * Creates a new clamper whose bitrate range is the intersection of the values declared in
     * {@link HeuristicsPlaybackConfig} and the configured range; if they don't intersect, takes
     * the configured range.
     */
    @Nonnull
    public QualityLevelClamper newServerConfigurableQualityLevelClamper(final Manifest manifest,
                                    final HeuristicsPlaybackConfig clientUserSuppliedConfig) {
        final Range<Integer> bitrateRangeFromPxed = mHeuristicConfig.getBitrateRange();
        Range<Integer> userSuppliedBitrateRange = null;
        try {
            // Negative minimums are raised to 0 before conversion.
            final int clientUserSuppliedMinBitrate =
                    Math.max(clientUserSuppliedConfig.getMinBitrateKbps(), 0) * BITS_IN_A_KILO_BIT;
            // Capping kilobits at KILO_BIT_CEILING first keeps the product within int. By integer
            // division, the ceiling times the factor never exceeds Integer.MAX_VALUE.
            final int clientUserSuppliedMaxBitrate =
                    Math.min(clientUserSuppliedConfig.getMaxBitrateKbps(), KILO_BIT_CEILING) * BITS_IN_A_KILO_BIT;
            // Intersects the configured and user ranges. If they do not overlap, or the user
            // minimum exceeds the maximum, lower exceeds upper and Range.closed throws
            // IllegalArgumentException, which is handled below.
            userSuppliedBitrateRange = Range.closed(
                    Math.max(bitrateRangeFromPxed.lowerEndpoint(), clientUserSuppliedMinBitrate),
                    Math.min(bitrateRangeFromPxed.upperEndpoint(), clientUserSuppliedMaxBitrate));
        } catch (final IllegalArgumentException ex) {
            DLog.errorf("%s. Using G2S2 bitrate range values.", ex);
            // Falls back to the configured bitrate range alone, the same one the single-argument
            // overload uses.
            userSuppliedBitrateRange = mHeuristicConfig.getBitrateRange();
        }

        return new QualityLevelClamper(manifest,
                userSuppliedBitrateRange,
                mHeuristicConfig.getHorizontalResolutionRange(),
                mHeuristicConfig.getVerticalResolutionRange());
    }
}
