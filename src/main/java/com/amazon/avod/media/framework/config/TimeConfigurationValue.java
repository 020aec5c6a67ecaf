package com.amazon.avod.media.framework.config;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A duration setting. It is stored as a whole number of the given {@link TimeUnit} and read back
 * as a {@link TimeSpan}.
 */
public class TimeConfigurationValue {
    private final ConfigurationValue<Long> mStoredValue;
    private final TimeUnit mTimeUnit;

    /**
     * @param storedValue the setting holding the duration as a count of {@code timeUnit}
     * @param timeUnit the unit of the stored count
     */
    public TimeConfigurationValue(@Nonnull final ConfigurationValue<Long> storedValue, @Nonnull final TimeUnit timeUnit) {
        mStoredValue = Preconditions.checkNotNull(storedValue, "storedValue");
        mTimeUnit = Preconditions.checkNotNull(timeUnit, "timeUnit");
    }

    /**
     * @return the configured duration
     */
    @Nonnull
    public TimeSpan getValue() {
        return new TimeSpan(mTimeUnit.toNanos(mStoredValue.getValue()));
    }

    /**
     * Stores a new duration, truncated to whole units of the stored unit.
     */
    public void updateValue(@Nonnull final TimeSpan timeSpan) {
        Preconditions.checkNotNull(timeSpan, "timeSpan");
        mStoredValue.updateValue(mTimeUnit.convert(timeSpan.getTotalNanoSeconds(), TimeUnit.NANOSECONDS));
    }

    @Override
    public String toString() {
        return String.format("%s (%s)", mStoredValue, mTimeUnit);
    }
}
