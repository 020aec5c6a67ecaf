package com.amazon.avod.playback.capability;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * The state of the device battery at the moment it was read: its charge level and whether it is charging.
 */
@Immutable
public class BatteryInfo {
    private final float mLevelPercent;
    private final boolean mIsCharging;

    public BatteryInfo(final float levelPercent, final boolean isCharging) {
        Preconditions.checkArgument(levelPercent >= 0 && levelPercent <= 100, "levelPercent out of range: %s", levelPercent);
        mLevelPercent = levelPercent;
        mIsCharging = isCharging;
    }

    /**
     * @return the charge level, from 0 to 100
     */
    public float getLevelPercent() {
        return mLevelPercent;
    }

    public boolean isCharging() {
        return mIsCharging;
    }

    @Nonnull
    @Override
    public String toString() {
        return String.format("BatteryInfo(level=%.1f%%, charging=%s)", mLevelPercent, mIsCharging);
    }
}
