package com.amazon.avod.media.contentcache.internal;

import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Settings and saved state for spreading deferrable background cache requests over time, so
 * that many devices do not ask the servers at once. The settings come from the server; the
 * window state is kept internally across launches.
 */
public class JitterCacheConfig extends MediaConfigBase {
    public static final JitterCacheConfig INSTANCE = new JitterCacheConfig();

    private final ConfigurationValue<Boolean> mShouldAddJitterToBackgroundCacheRequests =
            newBooleanConfigValue("cache_shouldAddJitterToBackgroundCacheRequests", true);

    /**
     * How long one window of admitted background requests lasts.
     */
    private final TimeConfigurationValue mSlidingWindowLength = newTimeConfigurationValue(
            "cache_backgroundCacheRequestSlidingWindowLengthMinutes", TimeSpan.fromMinutes(60), TimeUnit.MINUTES);

    /**
     * How many background requests one window admits.
     */
    private final ConfigurationValue<Integer> mSlidingWindowThreshold =
            newIntConfigValue("cache_backgroundCacheRequestSlidingWindowThreshold", 10);

    /**
     * The longest a deferred execution is put off.
     */
    private final TimeConfigurationValue mMaxDelayDurationForBackgroundCacheRequests = newTimeConfigurationValue(
            "cache_maxDelayDurationForBackgroundCacheRequestsMinutes", TimeSpan.fromMinutes(30), TimeUnit.MINUTES);

    private final TimeConfigurationValue mNextScheduledExecution = newTimeConfigurationValue(
            "cache_nextScheduledExecutionMillis", TimeSpan.ZERO, TimeUnit.MILLISECONDS, ConfigType.INTERNAL);

    private final TimeConfigurationValue mLastBackgroundCacheRequestPerformed = newTimeConfigurationValue(
            "cache_lastBackgroundCacheRequestPerformedMillis", TimeSpan.ZERO, TimeUnit.MILLISECONDS, ConfigType.INTERNAL);

    private final ConfigurationValue<Integer> mBackgroundCacheRequestCount =
            newIntConfigValue("cache_backgroundCacheRequestCount", 0, ConfigType.INTERNAL);

    private JitterCacheConfig() {
    }

    public boolean shouldAddJitterToBackgroundCacheRequests() {
        return mShouldAddJitterToBackgroundCacheRequests.getValue();
    }

    @Nonnull
    public TimeSpan getSlidingWindowLength() {
        return mSlidingWindowLength.getValue();
    }

    public int getSlidingWindowThreshold() {
        return mSlidingWindowThreshold.getValue();
    }

    @Nonnull
    public TimeSpan getMaxDelayDurationForBackgroundCacheRequestsInMinutes() {
        return mMaxDelayDurationForBackgroundCacheRequests.getValue();
    }

    /**
     * @return the time (since the epoch) before which deferred requests stay deferred
     */
    @Nonnull
    public TimeSpan getNextScheduledExecution() {
        return mNextScheduledExecution.getValue();
    }

    public void setNextScheduledExecution(@Nonnull final TimeSpan nextScheduledExecution) {
        mNextScheduledExecution.updateValue(nextScheduledExecution);
    }

    /**
     * @return the time (since the epoch) at which the current window started
     */
    @Nonnull
    public TimeSpan getLastBackgroundCacheRequestPerformed() {
        return mLastBackgroundCacheRequestPerformed.getValue();
    }

    public void setLastBackgroundCacheRequestPerformed(@Nonnull final TimeSpan lastPerformed) {
        mLastBackgroundCacheRequestPerformed.updateValue(lastPerformed);
    }

    /**
     * @return how many background requests the current window has admitted
     */
    public int getBackgroundCacheRequestCount() {
        return mBackgroundCacheRequestCount.getValue();
    }

    public void setBackgroundCacheRequestCount(final int count) {
        mBackgroundCacheRequestCount.updateValue(count);
    }
}
