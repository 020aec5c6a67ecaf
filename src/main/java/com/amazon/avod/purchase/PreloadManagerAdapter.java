package com.amazon.avod.purchase;

import android.content.Context;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads what the device's preload manager recorded about the app's preinstallation.
 */
public interface PreloadManagerAdapter {
    /**
     * @return the associate tag (partner name) the app was preloaded with, or null or empty if the
     *         preload manager has none
     */
    @Nullable
    String getPreloadAssociateTag(@Nonnull Context context);
}
