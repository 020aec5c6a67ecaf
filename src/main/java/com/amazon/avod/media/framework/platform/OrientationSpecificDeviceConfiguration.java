package com.amazon.avod.media.framework.platform;

import android.content.Context;
import android.content.res.Configuration;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Provides the ability to retrieve screen height and width (without
 * Android reporting the values dependent on orientation). Retrieved
 * values still depend on whether its Landscape mode or Portrait mode.
 *
 */
public class OrientationSpecificDeviceConfiguration extends DeviceConfiguration {
    private Context mContext;

    @Override
    public int getScreenHeight () {
        // Only landscape returns the stored sizes as they are. Portrait or undefined orientation
        // swaps them. Example: stored 1920x1080 gives a portrait height of 1920.
        return (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? super.getScreenHeight() : super.getScreenWidth();
    }

    @Override
    public int getScreenWidth() {
        return (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                ? super.getScreenWidth() : super.getScreenHeight();
    }

    @Override
    public void intialize(@Nonnull final Context context) {
        // The context is kept for orientation lookups. The getters fail with a
        // NullPointerException if called before intialize.
        mContext = Preconditions.checkNotNull(context, "context");
        super.intialize(context);
    }
}
