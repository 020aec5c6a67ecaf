/*
 * Turns the raw level, scale and status extras of the battery broadcast into a BatteryInfo holding
 * a percentage and a charging flag. Each call reads the broadcast afresh and keeps nothing. When
 * the broadcast, its level or its scale is unavailable, the level falls back to
 * BatteryInfo.LEVEL_UNKNOWN instead of failing.
 */
package com.amazon.avod.playback.capability;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Reads the current battery state from the sticky battery-changed broadcast each time it is asked.
 */
public class BatteryInfoProvider implements Provider<BatteryInfo> {
    private final Context mContext;

    @Inject
    public BatteryInfoProvider(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    @Override
    @Nonnull
    public BatteryInfo get() {
        // A null receiver only returns the sticky intent; nothing stays registered.
        final Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Without a sticky battery intent there is nothing to read, so report an unknown level and
        // not charging.
        if (batteryStatus == null) {
            return new BatteryInfo(BatteryInfo.LEVEL_UNKNOWN, false);
        }
        final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Scales the raw level to 0-100: level 45 of scale 50 gives 4500 / 50 = 90. A missing
        // extra (the -1 default) or a zero scale yields LEVEL_UNKNOWN, which also keeps the
        // division off zero.
        final int levelPercent = (level < 0 || scale <= 0) ? BatteryInfo.LEVEL_UNKNOWN : (level * 100) / scale;
        // A full battery counts as charging; any other status, including a missing one (-1), reads
        // as not charging.
        final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        return new BatteryInfo(levelPercent, isCharging);
    }
}
