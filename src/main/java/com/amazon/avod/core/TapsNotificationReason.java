package com.amazon.avod.core;

import com.google.common.base.Converter;
import com.google.common.base.Enums;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * All possible reasons for a {@link TapsNotification}, identifying why a user may experience some form of behavior.
 */
public enum TapsNotificationReason {
    /**
     * Used when no reason or an unknown reason is given.
     */
    UNDEFINED,
    /**
     * The default notification reason.
     */
    DEFAULT,
    /**
     * This notification suppresses offers from being made available to the user.
     */
    OFFER_SUPPRESSION,
    /**
     * This notification suppresses playback.
     */
    PLAYBACK_SUPPRESSION,
    /**
     * This notification suppresses download from being made available to the user.
     * <p>
     * Notifications with this reason are not picked by {@link TapsNotifications#getNotificationToDisplay()}.
     */
    DOWNLOAD_SUPPRESSION;

    /**
     * Conversion uses the exact constant name. For example, "PLAYBACK_SUPPRESSION" matches but
     * "playback_suppression" does not, so renaming a constant changes which names are recognised.
     */
    private static final Converter<String, TapsNotificationReason> LOOKUP =
            Enums.stringConverter(TapsNotificationReason.class);

    /**
     * Translates an optional reason name to a reason.
     * Defaults to {@link TapsNotificationReason#UNDEFINED}.
     */
    @Nonnull
    public static TapsNotificationReason lookup(@Nullable final String key) {
        TapsNotificationReason reason = TapsNotificationReason.UNDEFINED;
        // Null is kept away from the converter, because a Guava Converter turns null into null,
        // which would break the non-null result.
        if (key != null) {
            try {
                reason = LOOKUP.convert(key);
            } catch (final IllegalArgumentException e) {
                // Unknown names fall back to UNDEFINED.
            }
        }
        return reason;
    }
}
