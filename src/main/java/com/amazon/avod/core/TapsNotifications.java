package com.amazon.avod.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A collection of Taps notifications, grouped by their Taps reasons.
 *  Where several notifications share a reason, the first one in the list is used.
 */
public class TapsNotifications implements Parcelable, Serializable {
    /**
     * The list order is the display priority used by getNotificationToDisplay, highest first.
     * DOWNLOAD_SUPPRESSION is passed as the excluded set.
     */
    private static final ImmutableList<TapsNotificationReason> REASONS_TO_DISPLAY = Preconditions2.checkFullListWithBlacklist(
            TapsNotificationReason.class,
            ImmutableList.of(TapsNotificationReason.UNDEFINED,
                    TapsNotificationReason.DEFAULT,
                    TapsNotificationReason.OFFER_SUPPRESSION,
                    TapsNotificationReason.PLAYBACK_SUPPRESSION),
            ImmutableSet.of(TapsNotificationReason.DOWNLOAD_SUPPRESSION));

    /**
     * Within each reason, notifications keep their input order, so get(reason).get(0) is the first
     * one given with that reason. For a reason with no notifications, get returns an empty list,
     * never null.
     */
    private final ImmutableListMultimap<TapsNotificationReason, TapsNotification> mTapsNotifications;

    private TapsNotifications(final Parcel in) {
        // This reads the multimap that writeToParcel wrote through Java serialization. Each
        // TapsNotification's readObject then rebuilds its formatted texts.
        mTapsNotifications = (ImmutableListMultimap) in.readSerializable();
    }

    /**
     * Constructs a set of notifications from the given list, grouped by their reason.
     */
    public TapsNotifications(@Nonnull final ImmutableList<TapsNotification> tapsNotifications) {
        Preconditions.checkNotNull(tapsNotifications, "tapsNotifications");

        final ImmutableListMultimap.Builder<TapsNotificationReason, TapsNotification> builder = ImmutableListMultimap.builder();
        for (final TapsNotification tapsNotification : tapsNotifications) {
            // Notifications with a duplicate reason are kept, not replaced. A null element in the
            // list throws here.
            builder.put(tapsNotification.getReason(), tapsNotification);
        }

        mTapsNotifications = builder.build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TapsNotifications)) {
            return false;
        }
        final TapsNotifications that = (TapsNotifications) o;
        return Objects.equal(mTapsNotifications, that.mTapsNotifications);
    }

    /**
     * @return the header of the first Taps notification of the given 'reason', or absent if there is none.
     */
    @Nonnull
    public Optional<CharSequence> getHeader(@Nonnull final TapsNotificationReason reason) {
        Preconditions.checkNotNull(reason, "reason");
        final ImmutableList<TapsNotification> notifications = mTapsNotifications.get(reason);
        return notifications.isEmpty() ? Optional.<CharSequence>absent() : notifications.iterator().next().getHeader();
    }

    /**
     * @return the header logo of the first Taps notification of the given 'reason', or absent if there is none.
     */
    @Nonnull
    public Optional<String> getHeaderLogo(@Nonnull final TapsNotificationReason reason) {
        Preconditions.checkNotNull(reason, "reason");
        final ImmutableList<TapsNotification> notifications = mTapsNotifications.get(reason);
        return notifications.isEmpty() ? Optional.<String>absent() : notifications.iterator().next().getHeaderLogo();
    }

    /**
     * @return the intent of the first notification of the given 'reason', or null if there is none.
     */
    @Nullable
    public ImmutableSet<String> getIntent(@Nonnull final TapsNotificationReason reason) {
        Preconditions.checkNotNull(reason, "reason");
        final ImmutableList<TapsNotification> notifications = mTapsNotifications.get(reason);
        return notifications.isEmpty() ? null : notifications.iterator().next().getIntent();
    }

    /**
     * Searches all reasons in the order they first appear; use {@link #getNotificationMessageForReasons} to pick a message by reason.
     */
    @Nullable
    public CharSequence getNotificationMessage(@Nonnull final TapsMessageFormat format) {
        return getNotificationMessage(mTapsNotifications.keySet(), format);
    }

    /**
     * Returns the message in the given format of the first notification for the first of the given
     * reasons that has notifications, or null if none of them has.
     */
    @Nullable
    public CharSequence getNotificationMessageForReasons(@Nonnull final ImmutableSet<TapsNotificationReason> reasons,
                                                         @Nonnull final TapsMessageFormat format) {
        Preconditions.checkNotNull(reasons, "reasons");
        return getNotificationMessage(reasons, format);
    }

    /**
     * @return the first {@link TapsNotification} of the first reason, in display priority order, that has
     * notifications. Download suppressions are not displayed.
     */
    @Nonnull
    public Optional<TapsNotification> getNotificationToDisplay() {
        // For example, with notifications for PLAYBACK_SUPPRESSION and DEFAULT, the DEFAULT one is
        // returned because DEFAULT comes earlier in REASONS_TO_DISPLAY. If only
        // DOWNLOAD_SUPPRESSION notifications exist, the result is absent.
        Optional<TapsNotification> notification = Optional.absent();
        for (final TapsNotificationReason reason : REASONS_TO_DISPLAY) {
            if (mTapsNotifications.containsKey(reason)) {
                // containsKey being true means the list has at least one element, so get(0) cannot
                // fail.
                notification = Optional.of(mTapsNotifications.get(reason).get(0));
                break;
            }
        }
        return notification;
    }

    /**
     * @return whether at least one notification exists.
     */
    public boolean hasNotifications() {
        return !mTapsNotifications.isEmpty();
    }

    /**
     * @return whether a notification exists that applies to this reason.
     */
    public boolean hasNotificationsForReason(@Nullable final TapsNotificationReason reason) {
        // A null reason gives false.
        return mTapsNotifications.containsKey(reason);
    }

    /**
     * @return whether any notification exists that applies to one of these reasons.
     */
    public boolean hasNotificationsForReasons(@Nonnull final ImmutableSet<TapsNotificationReason> reasons) {
        // An empty reasons set gives false.
        return !Sets.intersection(mTapsNotifications.keySet(), reasons).isEmpty();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTapsNotifications);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The multimap is written as one serialized object, and the Parcel constructor reads it
        // back the same way.
        dest.writeSerializable(mTapsNotifications);
    }

    public static final Parcelable.Creator<TapsNotifications> CREATOR = new Parcelable.Creator<TapsNotifications>() {
        @Override
        public TapsNotifications createFromParcel(final Parcel source) {
            return new TapsNotifications(source);
        }

        @Override
        public TapsNotifications[] newArray(final int size) {
            return new TapsNotifications[size];
        }
    };

    @Nullable
    private CharSequence getNotificationMessage(@Nonnull final ImmutableSet<TapsNotificationReason> reasons,
                                                @Nonnull final TapsMessageFormat format) {
        Preconditions.checkNotNull(format, "format");
        // Reasons are tried in the set's iteration order, which for ImmutableSet is insertion
        // order. For example, with of(PLAYBACK_SUPPRESSION, OFFER_SUPPRESSION) and notifications
        // for both, the playback one is used.
        for (final TapsNotificationReason reason : reasons) {
            if (mTapsNotifications.containsKey(reason)) {
                // This returns even when the chosen format's text is null; later reasons are not
                // tried.
                return format.getMessage(mTapsNotifications.get(reason).get(0));
            }
        }
        return null;
    }

    /** Selects between the short and the long message of a notification. */
    public enum TapsMessageFormat {
        SHORT {
            @Nullable
            @Override
            CharSequence getMessage(@Nonnull final TapsNotification notification) {
                Preconditions.checkNotNull(notification, "notification");
                return notification.getShortMessage();
            }
        },
        LONG {
            @Nullable
            @Override
            CharSequence getMessage(@Nonnull final TapsNotification notification) {
                Preconditions.checkNotNull(notification, "notification");
                return notification.getMessage();
            }
        };

        @Nullable
        abstract CharSequence getMessage(final TapsNotification notification);
    }
}
