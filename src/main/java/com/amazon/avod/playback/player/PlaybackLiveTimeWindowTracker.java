package com.amazon.avod.playback.player;

import com.amazon.avod.connectivity.ExponentialBackoff;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The PlaybackLiveTimeWindowTracker is responsible for keeping track of user's current live window's start threshold.
 */
public class PlaybackLiveTimeWindowTracker {
    private final boolean mIsExponentialTimeWindowStartThresholdEnabled;
    private final long mTimeWindowStartThreshold;
    /**
     * Starts at the configured threshold. It changes only when exponential mode is on and
     * getTimeWindowStartThreshold is called.
     */
    private long mCurrentLiveWindowsStartTimeThreshold;

    private final ExponentialBackoff mExponentialBackoff;
    
    /**
     * @param playbackConfig the config holding the playback parameters
     */
    public PlaybackLiveTimeWindowTracker(@Nonnull final PlaybackConfig playbackConfig) {
        // The configured start threshold is used twice: as the fixed value and as the backoff's
        // starting value.
        this(playbackConfig.isExponentialTimeWindowStartThresholdEnabled(), 
                playbackConfig.getTimeWindowStartThreshold().getTotalMilliseconds(),
                new ExponentialBackoff(
                        playbackConfig.getTimeWindowStartThreshold().getTotalMilliseconds(), 
                        playbackConfig.getTimeWindowStartMaxThreshold().getTotalMilliseconds(), 
                        playbackConfig.getExponentialTimeWindowStartFactor()));
    }

    @VisibleForTesting
    PlaybackLiveTimeWindowTracker(final boolean isExponentialTimeWindowStartThreshold, final long timeWindowStartThreshold,
                                 @Nonnull final ExponentialBackoff exponentialBackoff) {
        mIsExponentialTimeWindowStartThresholdEnabled = isExponentialTimeWindowStartThreshold;
        mTimeWindowStartThreshold = timeWindowStartThreshold;
        mCurrentLiveWindowsStartTimeThreshold = timeWindowStartThreshold;
        // Null is rejected here, so the exponential path never needs a null check.
        mExponentialBackoff = Preconditions.checkNotNull(exponentialBackoff, "exponentialBackoff");
    }

    /**
     * This method should be called to reset the state of {@link ExponentialBackoff} for each playback session.
     */
    public void disableCurrentSessionTimeWindowStartThreshold() {
        // Only the backoff is reset. The current threshold keeps its last value until the next
        // getTimeWindowStartThreshold call.
        mExponentialBackoff.reset();
    }

    /**
     * This method will return the current supported live time window start threshold for user.
     */
    public long getCurrentLiveWindowStartThreshold() {
        return mCurrentLiveWindowsStartTimeThreshold;
    }

    /**
     * This method will return the live time window start threshold, either the configured one or the next
     * value of the exponential back off.
     */
    public long getTimeWindowStartThreshold() {
        // This is not a plain getter. In exponential mode every call advances the backoff, so two
        // calls return successive values.
        if (!mIsExponentialTimeWindowStartThresholdEnabled) {
            // The flag is disabled so return threshold provided in configuration
            return mTimeWindowStartThreshold;
        }

        // Take the next back off value and remember it as the current threshold.
        mCurrentLiveWindowsStartTimeThreshold = mExponentialBackoff.nextBackoffMillis();

        return mCurrentLiveWindowsStartTimeThreshold;
    }
}
