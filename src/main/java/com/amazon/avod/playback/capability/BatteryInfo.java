package com.amazon.avod.playback.capability;

import com.google.common.base.MoreObjects;

/**
 * The state of the device battery at one moment: its charge level and whether it is charging.
 */
public class BatteryInfo {
    /** Level reported when the battery state could not be read. */
    public static final int LEVEL_UNKNOWN = -1;

    private final int mLevelPercent;
    private final boolean mIsCharging;

    public BatteryInfo(final int levelPercent, final boolean isCharging) {
        mLevelPercent = levelPercent;
        mIsCharging = isCharging;
    }

    /**
     * @return the charge level in percent (0-100), or {@link #LEVEL_UNKNOWN}
     */
    public int getLevelPercent() {
        return mLevelPercent;
    }

    public boolean isCharging() {
        return mIsCharging;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("levelPercent", mLevelPercent)
                .add("charging", mIsCharging)
                .toString();
    }
}
