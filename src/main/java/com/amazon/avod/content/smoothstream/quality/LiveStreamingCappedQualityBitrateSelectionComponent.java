/*
 * Caps the video quality chosen for live streams on the client side, with separate caps for
 * baseline fragments and upgrade fragments. When initialize is called for a live stream, it
 * computes both caps from three inputs: the media quality config's total video bitrate cap, the
 * heuristics' baseline share and a server-side baseline cap. It then sets a flag. After that,
 * selectQuality lowers any choice above the cap for the fragment's type. For content that is not a
 * live stream, initialize sets nothing and every selection passes through unchanged.
 */
package com.amazon.avod.content.smoothstream.quality;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.util.DLog;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Responsible for ensuring a separate "client side" max video quality cap for live streams.
 *
 * The allowance is split into two buckets: one for baseline fragments and one for upgrade
 * fragments. The baseline cap is the highest quality at or below the smaller of the server side
 * baseline cap and the baseline share of the total cap; the upgrade cap is the highest quality at
 * or below the remainder of the total cap.
 */
class LiveStreamingCappedQualityBitrateSelectionComponent implements StreamingBitrateSelectionComponent {

    /**
     * Immutable pair of cap levels. Each is an element of the sorted array it was derived from, so
     * each cap is an actual selectable level.
     */
    @VisibleForTesting
    static class LiveCappedVideoBitrates {
        private final QualityLevel mBaselineBitrateCap;
        private final QualityLevel mUpgradeBitrateCap;

        private LiveCappedVideoBitrates(@Nonnull final QualityLevel baselineQualityCap,
                                        @Nonnull final QualityLevel upgradeQualityCap){
            mBaselineBitrateCap = baselineQualityCap;
            mUpgradeBitrateCap = upgradeQualityCap;
        }

        /**
         * Both caps come from scanning the array and keeping the last level whose bitrate fits, so
         * with ascending order this is the highest fitting level. If none fits, the first element
         * is kept even though it exceeds the target. Example: levels 500k, 1000k, 2000k and 4000k,
         * total 5,000,000, share 0.3, server cap 2,000,000. The baseline target is min(2,000,000,
         * 1,500,000) = 1,500,000, which picks 1000k. The upgrade target is max(500,000, 5,000,000
         * - 1,000,000) = 4,000,000, which picks 4000k.
         */
        static LiveCappedVideoBitrates newLiveCappedVideoBitrates(final int videoBitrateToCap,
                                                                  @Nonnull final QualityLevel[] sortedVideoQualityLevels,
                                                                  final double baselineShare,
                                                                  final int serverSideBaselineBitrateCap) {
            checkArgument(videoBitrateToCap > 0, "videoBitrateToCap");
            checkArgument(baselineShare >= 0, "baselineShare");
            checkNotNull(sortedVideoQualityLevels, "sortedVideoQualityLevels");
            checkArgument(sortedVideoQualityLevels.length > 0, "sortedVideoQualityLevels should contain at least one element");
            // A share of zero passes these checks. It makes the baseline target 0, so the baseline
            // cap falls back to the first level.
            checkArgument(baselineShare < 0.5, "baselineShare should be less than 0.5");
            checkArgument(serverSideBaselineBitrateCap > 0, "serverSideBaselineBitrateCap");

            // intValue truncates the product toward zero before the min is taken.
            final int baselineBitrateToCap = Math.min(
                    serverSideBaselineBitrateCap,
                    (Double.valueOf(videoBitrateToCap * baselineShare).intValue()));
            QualityLevel baselineBitrateCap = sortedVideoQualityLevels[0];

            for (final QualityLevel videoQualityLevel : sortedVideoQualityLevels) {
                if (videoQualityLevel.getBitrate() <= baselineBitrateToCap) {
                    baselineBitrateCap = videoQualityLevel;
                }
            }

            // Subtracts the chosen baseline level's bitrate, not the baseline target. When the
            // upgrade level fits its target, the two caps together stay within the total. The max
            // keeps the target at least the first level's bitrate.
            final int upgradeBitrateToCap = Math.max(
                    sortedVideoQualityLevels[0].getBitrate(),
                    videoBitrateToCap - baselineBitrateCap.getBitrate()
            );
            QualityLevel upgradeBitrateCap = sortedVideoQualityLevels[0];

            for (final QualityLevel videoQualityLevel : sortedVideoQualityLevels) {
                if (videoQualityLevel.getBitrate() <= upgradeBitrateToCap) {
                    upgradeBitrateCap = videoQualityLevel;
                }
            }

            return new LiveCappedVideoBitrates(baselineBitrateCap, upgradeBitrateCap);
        }

        QualityLevel getBaselineBitrateCap() {
            return mBaselineBitrateCap;
        }

        QualityLevel getUpgradeBitrateCap() {
            return mUpgradeBitrateCap;
        }
    }

    /**
     * Stays false until initialize runs for a live stream. While it is false, selectQuality
     * returns every level unchanged, so mLiveCappedVideoBitrates is read only after it has been
     * set.
     */
    private boolean mIsInitialized = false;
    private LiveCappedVideoBitrates mLiveCappedVideoBitrates;

    private final int mServerSideBaselineBitrateCap;
    private final MediaQualityConfig mConfig;

    public LiveStreamingCappedQualityBitrateSelectionComponent(@Nonnull final MediaQualityConfig config,
                                                               @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig){
        mConfig = config;
        mServerSideBaselineBitrateCap = liveStreamingPlaybackConfig.getLiveStreamingBaselineBitrateCap();
    }

    /**
     * The total cap is looked up using the FourCC of the first sorted level. An empty level array
     * throws IllegalArgumentException, and null heuristics on a live stream make checkNotNull
     * throw NullPointerException.
     */
    @Override
    public void initialize(final ContentSessionContext context) {
        if (context.getSpecification().isLiveStream()) {
            final QualityLevel[] availableQualityLevels = context.getStreamSelections().getVideoStream().getSortedQualityLevels(
                    context.getState().getConsumptionHead(context.getStreamSelections().getVideoStream().getIndex()));

            Preconditions.checkArgument(availableQualityLevels.length > 0, "No quality found in video stream.");

            final int totalAllowedVideoBitrate = mConfig.getVideoStreamingBitrateCap(context.getState().getMediaQuality(),
                    context.getMaxResolution(),
                    availableQualityLevels[0].getFourCC());

            mLiveCappedVideoBitrates = LiveCappedVideoBitrates.newLiveCappedVideoBitrates(totalAllowedVideoBitrate,
                    availableQualityLevels,
                    Preconditions.checkNotNull(context.getHeuristics(), "Heuristics must be nonnull in live streaming.")
                            .getDownloadConfig().getBaselineShare(),
                    mServerSideBaselineBitrateCap);
            DLog.logf("Live streaming client side capping information: total cap -> %sbps | baseline -> %sbps | upgrade -> %sbps",
                    totalAllowedVideoBitrate,
                    mLiveCappedVideoBitrates.getBaselineBitrateCap().getBitrate(),
                    mLiveCappedVideoBitrates.getUpgradeBitrateCap().getBitrate());

            mIsInitialized = true;
        }
    }

    /**
     * Only lowers a choice and never raises it. For example, with a baseline cap of 1000k, a 2000k
     * pick for a BASELINE fragment becomes the 1000k level, while a 500k pick is kept. Fragment
     * types other than BASELINE and UPGRADE are returned unchanged.
     */
    @Override
    public QualityLevel selectQuality(final StreamingBitrateSelectionState state, QualityLevel currentQualityLevel) {
        if (mIsInitialized) {
            final FragmentType fragmentType = state.getFragmentType();
            final QualityLevel cap;
            switch (fragmentType) {
                case BASELINE:
                    cap = mLiveCappedVideoBitrates.getBaselineBitrateCap();
                    break;
                case UPGRADE:
                    cap = mLiveCappedVideoBitrates.getUpgradeBitrateCap();
                    break;
                default:
                    return currentQualityLevel;
            }

            if (currentQualityLevel.getBitrate() > cap.getBitrate()) {
                currentQualityLevel = cap;
            }
        }
        return currentQualityLevel;
    }
}
