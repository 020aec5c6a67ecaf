/*
 * Immutable settings for one content session: ABR mode overrides, bitrate and resolution ranges,
 * and buffer sizes for on-demand and live playback. Instances come only from Builder. The builder
 * starts from fixed defaults and is changed either through individual setters or through
 * setFromConfig, which derives every value but the quality selector from playback, heuristic and
 * live configs plus optional server heuristics. build copies the builder's current fields into
 * final fields, so later setter calls do not alter an instance already built.
 */
package com.amazon.avod.content;

import android.widget.Spinner;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Optional;
import com.google.common.collect.Range;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ContentSessionConfiguration {
    //@formatter:off
      private static final int DEFAULT_MIN_PLAYABLE_BITRATE     = 0;
    /**
     * Upper bound of the fallback bitrate range (25 Mbps), used when the configured range is invalid.
     */
      private static final int DEFAULT_MAX_PLAYABLE_BITRATE     = 25000000;

    /**
     * Multiplier that turns kbps values from the server heuristics into bits per second. After
     * conversion they can be compared with the heuristic config's bitrate bounds.
     */
    private static final int BITS_IN_A_KILO_BIT = (int) DataUnit.KILOBITS.toBits(1.0f);

    /**
     * An absent value means no override was configured for that track type.
     */
    private final Optional<ABRMode> mOverrideVideoAbrMode;
    private final Optional<ABRMode> mOverrideAudioAbrMode;
    /**
     * Absent unless setUserQualityLevelSelector was called; setFromConfig never sets it.
     */
    private final Optional<Spinner> mUserQualityLevelSelector;
    private final int mOverrideVideoAbrInterval;

    /**
     * Closed range of allowed bitrates in bits per second, as derived in setFromConfig.
     */
    private final Range<Integer> mBitrateRange;
    private final Range<Integer> mHorizontalResolutionRange;
    private final Range<Integer> mVerticalResolutionRange;

    private final int mBufferLookAheadSeconds;
    private final int mBufferLookBehindSeconds;
    private final int mLiveBufferLookAheadSeconds;
    private final boolean mHeuristicsDownloadControlsEnabled;

    private final int mLiveCacheBufferLookAheadSeconds;
    private final int mLiveCacheBufferLookBehindSeconds;

    /**
     * Private, so instances exist only through Builder.build, which passes the builder itself.
     */
    private ContentSessionConfiguration(final Builder builder) {

        mOverrideVideoAbrMode = builder.mOverrideVideoAbrMode;
        mOverrideAudioAbrMode = builder.mOverrideAudioAbrMode;
        mUserQualityLevelSelector = builder.mUserQualityLevelSelector;
        mOverrideVideoAbrInterval = builder.mOverrideVideoAbrInterval;
        mBitrateRange = builder.mBitrateRange;
        mHorizontalResolutionRange = builder.mHorizontalResolutionRange;
        mVerticalResolutionRange = builder.mVerticalResolutionRange;
        mBufferLookAheadSeconds = builder.mBufferLookAheadSeconds;
        mBufferLookBehindSeconds = builder.mBufferLookBehindSeconds;
        mLiveBufferLookAheadSeconds = builder.mLiveBufferLookAheadSeconds;
        mHeuristicsDownloadControlsEnabled = builder.mHeuristicsDownloadControlsEnabled;
        mLiveCacheBufferLookAheadSeconds = builder.mLiveCacheBufferLookAheadSeconds;
        mLiveCacheBufferLookBehindSeconds = builder.mLiveCacheBufferLookBehindSeconds;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Range<Integer> getBitrateRange() {
        return mBitrateRange;
    }

    public int getBufferLookAheadSeconds() {
        return mBufferLookAheadSeconds;
    }

    public int getBufferLookBehindSeconds() {
        return mBufferLookBehindSeconds;
    }

    public Range<Integer> getHorizontalResolutionRange() {
        return mHorizontalResolutionRange;
    }

    public int getLiveBufferLookAheadSeconds() {
        return mLiveBufferLookAheadSeconds;
    }

    public int getLiveCacheBufferLookAheadSeconds() {
        return mLiveCacheBufferLookAheadSeconds;
    }

    public int getLiveCacheBufferLookBehindSeconds() {
        return mLiveCacheBufferLookBehindSeconds;
    }

    public Optional<ABRMode> getOverrideAudioAbrMode() {
        return mOverrideAudioAbrMode;
    }

    public int getOverrideVideoAbrInterval() {
        return mOverrideVideoAbrInterval;
    }

    public Optional<ABRMode> getOverrideVideoAbrMode() {
        return mOverrideVideoAbrMode;
    }

    public Optional<Spinner> getUserQualityLevelSelector() {
        return mUserQualityLevelSelector;
    }

    public Range<Integer> getVerticalResolutionRange() {
        return mVerticalResolutionRange;
    }

    public boolean isHeuristicsDownloadControlsEnabled() {
        return mHeuristicsDownloadControlsEnabled;
    }

    /**
     * Adaptive bitrate selection modes, configurable separately for audio and video.
     */
    public enum ABRMode {
        /**
         * toString returns the mixed-case label given here, not name(); for example, ZIGZAG prints
         * as "ZigZag".
         */
        HEURISTIC("Heuristic"),
        LOWEST("Lowest"),
        HIGHEST("Highest"),
        ZIGZAG("ZigZag"),
        LOWESTHIGHEST("LowestHighest"),
        RANDOM("Random"),
        USER_SELECTED("UserSelected"),
        LEGACY_FIXED_AUDIO_BIRATE("LegacyFixedAudioBitrate");

        private final String mValue;

        ABRMode(final String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    /**
     * Mutable collector of settings. Each setter replaces one field and returns the builder so
     * calls can be chained.
     */
    public static class Builder {
        private Optional<ABRMode> mOverrideVideoAbrMode   = Optional.absent();
        private Optional<ABRMode> mOverrideAudioAbrMode   = Optional.absent();
        private Optional<Spinner> mUserQualityLevelSelector = Optional.absent();
        /**
         * Without overrides, the video ABR interval is 1.
         */
        private int mOverrideVideoAbrInterval  = 1;

        /**
         * The default ranges accept any non-negative int, so they place no limit until narrowed.
         */
        private Range<Integer> mBitrateRange = Range.closed(0, Integer.MAX_VALUE);
        private Range<Integer> mHorizontalResolutionRange = Range.closed(0, Integer.MAX_VALUE);
        private Range<Integer> mVerticalResolutionRange = Range.closed(0, Integer.MAX_VALUE);
        /**
         * All five buffer sizes default to 10 seconds.
         */
        private int mBufferLookAheadSeconds     = 10;
        private int mBufferLookBehindSeconds    = 10;
        private int mLiveBufferLookAheadSeconds = 10;
        private int mLiveCacheBufferLookAheadSeconds = 10;
        private int mLiveCacheBufferLookBehindSeconds = 10;
        /**
         * Defaults to false until setFromConfig copies the playback config's value.
         */
        private boolean mHeuristicsDownloadControlsEnabled;

        private Builder() {
        }

        /**
         * May be called repeatedly; each call yields a separate instance holding the builder's
         * values at that moment.
         */
        public ContentSessionConfiguration build() {
            return new ContentSessionConfiguration(this);
        }

        public Builder setBitrateRange(final Range<Integer> bitrateRange) {
            mBitrateRange = bitrateRange;
            return this;
        }

        public Builder setBufferLookAheadSeconds(final int bufferLookAheadSeconds) {
            mBufferLookAheadSeconds = bufferLookAheadSeconds;
            return this;
        }

        public Builder setBufferLookBehindSeconds(final int bufferLookBehindSeconds) {
            mBufferLookBehindSeconds = bufferLookBehindSeconds;
            return this;
        }

        /**
         * Overwrites every field except the user quality selector. Call it before any individual
         * setter whose value should win, since a later setFromConfig discards earlier setter
         * values.
         */
        public Builder setFromConfig(@Nonnull final SmoothStreamingPlaybackConfig playbackConfig, @Nonnull final SmoothStreamingHeuristicConfig heuristicConfig,
                                     @Nullable final Heuristics heuristics, @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig) {

            ABRMode videoAbrMode = heuristicConfig.getOverrideVideoAbrMode();
            // A USER_SELECTED video mode from config becomes HEURISTIC. Video USER_SELECTED
            // therefore comes only from setOverrideVideoAbrMode, while the audio mode is taken
            // without this remapping.
            videoAbrMode = videoAbrMode == ABRMode.USER_SELECTED ? ABRMode.HEURISTIC : videoAbrMode;
            mOverrideVideoAbrMode = Optional.of(videoAbrMode);

            mOverrideAudioAbrMode = Optional.of(heuristicConfig.getOverrideAudioAbrMode());


            mOverrideVideoAbrInterval = heuristicConfig.getOverrideVideoAbrInterval();

            // Server heuristics narrow the config bounds: the larger of the two minimums and the
            // smaller of the two maximums. Example: heuristics converted to 500000..3000000 bps
            // with config bounds 200000..8000000 give 500000..3000000.
            if (heuristics != null && heuristics.getHeuristicsPlaybackConfig() != null) {
                final int minAllowablePlayableBitrate = Math.max((heuristics.getHeuristicsPlaybackConfig().getMinBitrateKbps() * BITS_IN_A_KILO_BIT),
                                                                 heuristicConfig.getLowestPlayableBitrate());
                // The kbps-to-bits product uses int arithmetic, so a kbps value large enough to
                // exceed Integer.MAX_VALUE wraps around before Math.min is applied.
                final int maxAllowablePlayableBitrate = Math.min(heuristics.getHeuristicsPlaybackConfig().getMaxBitrateKbps() * BITS_IN_A_KILO_BIT,
                                                                 heuristicConfig.getHighestPlayableBitrate());
                // Guava's Range.closed throws IllegalArgumentException when the lower bound
                // exceeds the upper. Example: heuristics minimum 4000000 against a config maximum
                // of 2000000 fails here, and the range becomes 0..25000000, ignoring both sources.
                try {
                    mBitrateRange = Range.closed(minAllowablePlayableBitrate, maxAllowablePlayableBitrate);
                } catch (final IllegalArgumentException exception) {
                    DLog.warnf("Invalid bitrate range [%s - %s]! Fall back to default range.", minAllowablePlayableBitrate, maxAllowablePlayableBitrate);
                    mBitrateRange = Range.closed(DEFAULT_MIN_PLAYABLE_BITRATE, DEFAULT_MAX_PLAYABLE_BITRATE);
                }
            } else {
                // Without server heuristics, the config bounds are used directly. This call has no
                // catch, so a lowest bitrate above the highest throws out of setFromConfig.
                mBitrateRange = Range.closed(heuristicConfig.getLowestPlayableBitrate(), heuristicConfig.getHighestPlayableBitrate());
            }

            // The resolution ranges are also built without a fallback; a minimum above its maximum
            // throws IllegalArgumentException.
            mHorizontalResolutionRange = Range.closed(heuristicConfig.getMinimumPlayableHorizontalResolution(),
                                                      heuristicConfig.getMaximumPlayableHorizontalResolution());
            mVerticalResolutionRange = Range.closed(heuristicConfig.getMinimumPlayableVerticalResolution(),
                                                    heuristicConfig.getMaximumPlayableVerticalResolution());

            // Heuristics may be null here; it is passed straight to the config getters that
            // compute the buffer sizes.
            mBufferLookAheadSeconds = playbackConfig.getStreamingFutureBufferSizeSeconds(heuristics);
            mBufferLookBehindSeconds = playbackConfig.getStreamingPastBufferSizeSeconds(heuristics);
            mLiveBufferLookAheadSeconds = liveStreamingPlaybackConfig.getLiveStreamingFutureBufferSizeSeconds(heuristics);
            mHeuristicsDownloadControlsEnabled = playbackConfig.getHeuristicsDownloadControlsEnabled();
            // The live cache durations are reduced to whole seconds through getTotalSeconds before
            // being stored as ints.
            mLiveCacheBufferLookAheadSeconds = playbackConfig.getLiveCacheBufferLookAhead().getTotalSeconds();
            mLiveCacheBufferLookBehindSeconds = playbackConfig.getLiveCacheBufferLookBehind().getTotalSeconds();

            return this;
        }

        public Builder setHorizontalResolutionRange(final Range<Integer> horizontalResolutionRange) {
            mHorizontalResolutionRange = horizontalResolutionRange;
            return this;
        }

        public Builder setLiveBufferLookAheadSeconds(final int liveBufferLookAheadSeconds) {
            mLiveBufferLookAheadSeconds = liveBufferLookAheadSeconds;
            return this;
        }
        
        public Builder setOverrideAudioAbrMode(final ABRMode overrideAudioAbrMode) {
            mOverrideAudioAbrMode = Optional.of(overrideAudioAbrMode);
            return this;
        }

        public Builder setOverrideVideoAbrInterval(final int overrideVideoAbrInterval) {
            mOverrideVideoAbrInterval = overrideVideoAbrInterval;
            return this;
        }

        public Builder setOverrideVideoAbrMode(final ABRMode overrideVideoAbrMode) {
            mOverrideVideoAbrMode = Optional.of(overrideVideoAbrMode);
            return this;
        }

        public Builder setUserQualityLevelSelector(final Spinner userQualityLevelSelector) {
            mUserQualityLevelSelector = Optional.of(userQualityLevelSelector);
            return this;
        }

        public Builder setVerticalResolutionRange(final Range<Integer> verticalResolutionRange) {
            mVerticalResolutionRange = verticalResolutionRange;
            return this;
        }
    }
}
