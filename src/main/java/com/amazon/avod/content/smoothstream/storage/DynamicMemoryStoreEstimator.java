package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.DynamicMemoryStoreConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamper;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * DynamicMemoryStoreEstimator provides estimates for Dynamic Streaming on memory usage.
 */
public class DynamicMemoryStoreEstimator {

    private final MediaQualityConfig mMediaQualityConfig;
    private final ContentSessionContext mContentSessionContext;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final DynamicMemoryStoreConfig mDynamicMemoryStoreConfig;
    private final QualityLevelClamper mClamper;
    private final String mVideoFourCC;
    private final int mPastAndFutureBufferSizeSeconds;

    public DynamicMemoryStoreEstimator(@Nonnull final ContentSessionContext contentSessionContext,
                                       @Nonnull final MediaQualityConfig mediaQualityConfig,
                                       @Nonnull final SmoothStreamingPlaybackConfig smoothStreamingPlaybackConfig,
                                       @Nonnull final DynamicMemoryStoreConfig dynamicMemoryStoreConfig) {
        mContentSessionContext = Preconditions.checkNotNull(contentSessionContext, "contentSessionContext");
        // The video FourCC is read once here. Later changes to the stream selection do not affect
        // the estimate.
        mVideoFourCC = mContentSessionContext.getStreamSelections().getVideoStream().getFourCC();
        mMediaQualityConfig = Preconditions.checkNotNull(mediaQualityConfig, "mediaQualityConfig");
        mPlaybackConfig = Preconditions.checkNotNull(smoothStreamingPlaybackConfig, "smoothStreamingPlaybackConfig");
        mDynamicMemoryStoreConfig = Preconditions.checkNotNull(dynamicMemoryStoreConfig, "dynamicMemoryStoreConfig");
        // This is the total number of seconds of buffered video (future plus past) the estimate
        // must cover.
        mPastAndFutureBufferSizeSeconds = mPlaybackConfig.getStreamingFutureBufferSizeSeconds(null) +
                mPlaybackConfig.getStreamingPastBufferSizeSeconds(null);
        mClamper = mContentSessionContext.getClamper();
    }

    @Nonnegative
    private int calculateBaseMemoryAllocationInMegabytes(final int videoBitrate) {
        // The cast to long comes before the multiplication, because 8,000,000 bps × 300 s =
        // 2,400,000,000 bits, which is larger than Integer.MAX_VALUE.
        return (int) DataUnit.BITS.toMegaBytes((long) videoBitrate * mPastAndFutureBufferSizeSeconds);
    }

    /**
     * Returns the minimum amount of memory (in MB) we need for our current contentSessionContext with MediaQuality, manifest, and
     * clamper.
     *
     * @return Minimum memory allocation
     */
    @Nonnegative
    public int getNativeMemoryAllocationMinInMegabytes() {
        // The triple constraints are the below:
        // 1) MediaQuality
        // 2) ContentSessionContext's quality level
        // 3) Manifest video bitrate / highest quality
        // Here we determine which is the likely limiting factor given the above, and then pick a video bitrate.
        // We then allocate memory based on the bitrate we determined.
        final QualityLevel highestVideoQuality = mContentSessionContext.getManifest().getHighestVideoQualityLevel();

        // If highest video quality level is null, choose the minimum allocation from config.
        if (highestVideoQuality == null) {
            // Without a video quality level the configured floor is returned as is, and no audio
            // allowance is added.
            return mPlaybackConfig.getNativeMemoryAllocationMinInMegabytes();
        }

        final int highestManifestBitrate = highestVideoQuality.getBitrate();
        final MediaQuality supportedQuality = mContentSessionContext.getState().getMediaQuality();
        final int videoBitrateFromMediaQualityConfig = mMediaQualityConfig.getVideoStreamingBitrateCap(
                supportedQuality,
                mContentSessionContext.getMaxResolution(),
                mVideoFourCC);
        final int highestPlayableQualityLevel = mClamper.getHighestPlayableQuality().getBitrate();
        final int calculatedVideoBitrate;

        // Both branches take the smallest of the manifest's top bitrate, the media quality cap and
        // the clamper's highest playable bitrate. For example, manifest 6000, cap 4000 and clamper
        // 3000 give 3000.
        if (highestManifestBitrate > videoBitrateFromMediaQualityConfig) {
            calculatedVideoBitrate = videoBitrateFromMediaQualityConfig > highestPlayableQualityLevel
                    ? highestPlayableQualityLevel : videoBitrateFromMediaQualityConfig;
        } else {
            calculatedVideoBitrate = highestManifestBitrate > highestPlayableQualityLevel
                    ? highestPlayableQualityLevel : highestManifestBitrate;
        }

        // A fixed audio allowance from config is added on top of the video-based amount.
        return calculateBaseMemoryAllocationInMegabytes(calculatedVideoBitrate) +
                mDynamicMemoryStoreConfig.getNativeMemoryAllocationForAudioInMegabytes();

    }
}
