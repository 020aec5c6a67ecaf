package com.amazon.avod.playback.capability;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;

/**
 * Reads the current {@link BatteryInfo} from the sticky battery-changed broadcast each time it is asked.
 */
public class BatteryInfoProvider implements Provider<BatteryInfo> {
    private final Context mContext;

    @Inject
    public BatteryInfoProvider(@Nonnull final Context context) {
        mContext = Preconditions.checkNotNull(context, "context");
    }

    /**
     * @return the battery state now, or null when the system gives no battery status
     */
    @Nullable
    @Override
    public BatteryInfo get() {
        // A null receiver only reads the last sticky broadcast; nothing stays registered.
        final Intent batteryStatus = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return null;
        }
        final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return null;
        }
        final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        final boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        return new BatteryInfo(Math.min(100f, level * 100f / scale), isCharging);
    }
}
