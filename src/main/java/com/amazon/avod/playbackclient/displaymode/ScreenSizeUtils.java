package com.amazon.avod.playbackclient.displaymode;

import android.content.Context;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Answers questions about the size of the device's screen.
 */
public final class ScreenSizeUtils {
    /** Below this smallest width, in dp, a screen is a phone's rather than a tablet's or a TV's. */
    private static final int COMPACT_SMALLEST_WIDTH_DP = 600;

    private ScreenSizeUtils() {
    }

    /**
     * @return true for a compact (phone sized) screen.
     */
    public static boolean isCompactDevice(@Nonnull final Context context) {
        Preconditions.checkNotNull(context, "context");
        return context.getResources().getConfiguration().smallestScreenWidthDp < COMPACT_SMALLEST_WIDTH_DP;
    }
}
