package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.media.events.MediaEventReporter;
import com.amazon.avod.qos.reporter.ContinuousPlayInputOption;
import com.amazon.avod.qos.reporter.InterfaceSource;
import com.amazon.avod.qos.reporter.NextUpCardType;
import com.amazon.avod.qos.reporter.NotificationDescription;
import com.amazon.avod.qos.reporter.SkipCardType;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A reporter for the Interface interaction events.
 */
public interface AloysiusInterfaceReporter extends MediaEventReporter {
    /**
     * Reports that the buffering spinner was hidden.
     */
    void reportBufferingSpinnerHideEvent();

    /**
     * Reports that the buffering spinner was shown.
     */
    void reportBufferingSpinnerShowEvent();

    /**
     * Reports that the Next-Up Card was hidden.
     *
     * @param selectedOption position of the card in the option row
     * @param contentRefMarker the ref marker of the hidden card
     * @param nextUpCardType the type of hidden card
     * @param availableOptions the options available on the card
     */
    void reportNextUpCardHideEvent(int selectedOption, @Nonnull final String contentRefMarker, final NextUpCardType nextUpCardType, @Nonnull final ImmutableSet<ContinuousPlayInputOption> availableOptions);

    /**
     * Reports that the Next-Up Card was shown.
     *
     * @param selectedOption position of the card in the option row
     * @param contentRefMarker the ref marker of the card that is about to be shown
     * @param nextUpCardType the type of card
     * @param availableOptions the options available on the card
     */
    void reportNextUpCardShowEvent(int selectedOption, @Nonnull final String contentRefMarker, final NextUpCardType nextUpCardType, @Nonnull final ImmutableSet<ContinuousPlayInputOption> availableOptions);

    /**
     * Reports that a notification was shown.
     *
     * @param source source of the notification
     * @param refDescription refDescription of the notification
     */
    void reportNotificationShowEvent(@Nonnull final InterfaceSource source, @Nullable final NotificationDescription refDescription);

    /**
     * Reports that the player was brought into the background.
     */
    void reportPlayerToBackgroundEvent();

    /**
     * Reports that the player was brought into the foreground.
     */
    void reportPlayerToForegroundEvent();

    /**
     * Reports that the interface is about to show a skip card
     *
     * @param cardType the card being shown
     */
    void reportSkipCardShowEvent(@Nonnull final SkipCardType cardType);

    /**
     * Reports that the interface is about to hide a skip card
     *
     * @param cardType the card being hidden
     */
    void reportSkipCardHideEvent(@Nonnull final SkipCardType cardType);
}
