/*
 * Turns a fragment or manifest request into a DownloadRequestPriority. The priority has three
 * parts: a tier chosen by session type, a byte-size estimate, and a number-line value for how far
 * ahead of playback the fragment starts. The live-cache tier comes from config; the other tiers
 * are fixed.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.util.DataUnit;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SmoothStreamingRequestPrioritizationUtils {

    /**
     * Nominal size used for every manifest request.
     */
    private static final int MANIFEST_SIZE = 1;

    private final PriorityTier mLiveCachePriorityTier;

    public SmoothStreamingRequestPrioritizationUtils(@Nonnull final SmoothStreamingPlaybackConfig config) {
        this(config.getLiveCacheRequestPriorityTier());
    }

    @VisibleForTesting
    SmoothStreamingRequestPrioritizationUtils(@Nonnull final PriorityTier liveCachePriorityTier) {
        mLiveCachePriorityTier = Preconditions.checkNotNull(liveCachePriorityTier, "liveCachePriorityTier");
    }

    @Nonnull
    public DownloadRequestPriority computeFragmentPriority(@Nonnull final ContentSessionType sessionType, @Nonnull final SmoothStreamingURI uri,
                                                           final long playPositionInNanos) {

        // Estimated fragment size from its duration and the quality level's bitrate.
        int sizeInBytes = (int) DataUnit.BITS.toBytes(
                TimeUnit.NANOSECONDS.toSeconds(uri.getDurationInNanos())
                * uri.getQualityLevel().getBitrate());
        // The estimate above truncates the duration to whole seconds before multiplying: a 2.5 s
        // fragment at 3,000,000 bps counts as 2 s, or 6,000,000 bits before the byte conversion,
        // and any fragment under 1 s estimates 0.
        return this.computePriority(sessionType, uri, playPositionInNanos, sizeInBytes);
    }

    @Nonnull
    public DownloadRequestPriority computeManifestPriority(@Nonnull final ContentSessionType sessionType) {
        // Manifests carry no URI, so their number-line value is 0 and their size is MANIFEST_SIZE.
        return this.computePriority(sessionType, null, 0, MANIFEST_SIZE);
    }

    @Nonnull
    @VisibleForTesting
    DownloadRequestPriority computePriority(@Nonnull final ContentSessionType sessionType, @Nullable final SmoothStreamingURI uri,
                                            final long playPositionInNanos, final int sizeInBytes) {

        // Stays 0 for init, PSSH and manifest requests, and when playback is already inside the
        // fragment's time range.
        long newNumberLineValue = 0L;
        if (uri != null && !uri.isInitFragment() && !uri.isPsshFragment()) {
            final long start = uri.getPresentationTimeInNanos();
            // With start 10 s and duration 2 s, position 13 s is past the end and gives
            // Long.MAX_VALUE, position 4 s gives 6 s in nanoseconds, and position 11 s matches
            // neither branch and stays 0.
            if (playPositionInNanos > start + uri.getDurationInNanos()) {
                newNumberLineValue = Long.MAX_VALUE;
            } else if (playPositionInNanos <= start ) {
                newNumberLineValue = Math.abs(start - playPositionInNanos);
            }
        }

        PriorityTier priorityTier;
        // STREAMING and PROGRESSIVE_PLAYBACK get PRIMARY, LIVE_CACHE gets the configured tier, and
        // any other session type falls to BACKGROUND.
        switch (sessionType) {
            case STREAMING:
            case PROGRESSIVE_PLAYBACK:
                priorityTier = PriorityTier.PRIMARY;
                break;
            case LIVE_CACHE:
                priorityTier = mLiveCachePriorityTier;
                break;
            default:
                priorityTier = PriorityTier.BACKGROUND;

        }

        return new DownloadRequestPriority(priorityTier, sizeInBytes, newNumberLineValue);
    }
}
