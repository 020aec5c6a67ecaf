package com.amazon.avod.qos.reporter;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The text of a notification shown by the player, reported with the notification's show event.
 */
public class NotificationDescription {
    private final String mText;

    public NotificationDescription(@Nonnull final String text) {
        mText = Preconditions.checkNotNull(text, "text");
    }

    @Nonnull
    public String getText() {
        return mText;
    }

    @Override
    public String toString() {
        return mText;
    }
}
