/*
 * Holds launch screen items grouped by type, along with display flags, an auto-advance delay and a
 * sunset TTL, and carries them across Android parcels. Both constructors end in the map-based one,
 * which rejects a null map. getLaunchScreens returns snapshot copies. For PUSH it drops items
 * whose screen URL is in the shared LaunchScreensConfig displayed set, and markScreensAsShown
 * hands items to that same singleton, so PUSH results can shrink between calls. writeToParcel and
 * LaunchScreensModelCreator must write and read the fields in the same order.
 */
package com.amazon.avod.launchscreens;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;

import java.io.Serializable;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public class LaunchScreensModel implements Parcelable, Serializable {

    /**
     * Keys follow insertion order. A key whose list is empty is never added, so get on it returns
     * an empty list and keySet can hold fewer than three types.
     */
    private final ImmutableListMultimap<LaunchScreenType, LaunchScreenItem> mLaunchScreensMap;
    @Nonnegative
    private final int mAutoTransitionDelayMillis;
    private final boolean mIsBlockingScreen;
    private final boolean mIsDismissButtonSecondary;
    @Nonnegative
    private final int mNonBlockingSunsetScreensTtlHours;
    private final boolean mShouldHideNativeButton;

    /*
     * Types of launch screens that can be displayed.
     */
    public enum LaunchScreenType {
        SUNSET,
        WELCOME,
        PUSH,
    }

    /**
     * Creates a launch screen model
     * @param sunsetScreens items for sunset screens
     * @param welcomeScreens items for welcome screens
     * @param pushScreens items for push screens
     * @param isBlockingScreen indicates whether or not it's a blocking screen
     * @param isDismissButtonSecondary indicates whether dismiss cta should use Secondary button
     * @param autoTransitionDelayMillis How long to delay before auto-transitioning to the next
     *                                  screen in milliseconds
     * @param nonBlockingSunsetScreensTtlHours How long in hours the sunset screens will take to
     *                              expire for non-blocking customers
     * @param shouldHideNativeButton indicates whether to hide the native dismiss button
     */
    public LaunchScreensModel(
            final @Nonnull ImmutableList<LaunchScreenItem> sunsetScreens,
            final @Nonnull ImmutableList<LaunchScreenItem> welcomeScreens,
            final @Nonnull ImmutableList<LaunchScreenItem> pushScreens,
            final boolean isBlockingScreen,
            final boolean isDismissButtonSecondary,
            final @Nonnegative int autoTransitionDelayMillis,
            final @Nonnegative int nonBlockingSunsetScreensTtlHours,
            final boolean shouldHideNativeButton) {
        // Inserting in SUNSET, WELCOME, PUSH order fixes the key order that writeToParcel later
        // iterates. An empty list adds no key.
        this(new ImmutableListMultimap.Builder<LaunchScreenType, LaunchScreenItem>()
                .putAll(LaunchScreenType.SUNSET, Preconditions.checkNotNull(sunsetScreens, "sunsetScreens"))
                .putAll(LaunchScreenType.WELCOME, Preconditions.checkNotNull(welcomeScreens, "welcomeScreens"))
                .putAll(LaunchScreenType.PUSH, Preconditions.checkNotNull(pushScreens, "pushScreens"))
                .build(),
                isBlockingScreen,
                isDismissButtonSecondary,
                autoTransitionDelayMillis,
                nonBlockingSunsetScreensTtlHours,
                shouldHideNativeButton);
    }

    public LaunchScreensModel(
            final @Nonnull ImmutableListMultimap<LaunchScreenType, LaunchScreenItem> launchScreensMap,
            final boolean isBlockingScreen,
            final boolean isDismissButtonSecondary,
            final @Nonnegative int autoTransitionDelayMillis,
            final @Nonnegative int nonBlockingSunsetScreensTtlHours,
            final boolean shouldHideNativeButton) {
        mLaunchScreensMap = Preconditions.checkNotNull(launchScreensMap, "launchScreensMap");
        mIsBlockingScreen = isBlockingScreen;
        mIsDismissButtonSecondary = isDismissButtonSecondary;
        mAutoTransitionDelayMillis = Preconditions2.checkNonNegative(autoTransitionDelayMillis, "autoTransitionDelayMillis");
        mNonBlockingSunsetScreensTtlHours = Preconditions2.checkNonNegative(nonBlockingSunsetScreensTtlHours, "nonBlockingSunsetScreensTtlHours");
        mShouldHideNativeButton = shouldHideNativeButton;
    }

    @Override
    public int describeContents() {
        // Zero signals that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * @return The number of milliseconds to wait before auto-advancing from one screen to the next
     */
    public @Nonnegative int getAutoTransitionDelayMillis() {
        return mAutoTransitionDelayMillis;
    }

    public @Nonnull ImmutableList<LaunchScreenItem> getLaunchScreens(final @Nonnull LaunchScreenType launchScreenType) {
        Preconditions.checkNotNull(launchScreenType, "launchScreenType");

        if (launchScreenType == LaunchScreenType.PUSH) {
            // Each call builds a new predicate, so the displayed set is read at call time. For
            // example, PUSH items with URLs A and B, with A already displayed, give [B].
            return ImmutableList.copyOf(Iterables.filter(mLaunchScreensMap.get(LaunchScreenType.PUSH), new HasPushScreenBeenDisplayed()));
        } else {
            // SUNSET and WELCOME are returned unfiltered, so marking items as shown never affects
            // them.
            return ImmutableList.copyOf(mLaunchScreensMap.get(launchScreenType));
        }
    }

    public @Nonnegative int getNonBlockingSunsetScreensTtlHours() {
        return mNonBlockingSunsetScreensTtlHours;
    }

    public boolean hasScreens(final @Nonnull LaunchScreenType launchScreenType) {
        Preconditions.checkNotNull(launchScreenType, "launchScreenType");
        // For PUSH, this turns false once every push item's URL is in the displayed set, even
        // though the stored map still holds them.
        return !getLaunchScreens(launchScreenType).isEmpty();
    }

    /**
     * @return True if the dismiss (continue) button should show as Secondary instead of Primary
     */
    public boolean isDismissButtonSecondary() {
        return mIsDismissButtonSecondary;
    }

    public void markScreensAsShown(final @Nonnull ImmutableList<LaunchScreenItem> screenItems) {
        // This model's own map is unchanged. Only later getLaunchScreens(PUSH) calls see the
        // effect, through the singleton the filter consults.
        LaunchScreensConfig.getInstance().addPushScreensDisplayed(Preconditions.checkNotNull(screenItems, "screenItems"));
    }

    /**
     * @return Whether or not this launch screens model is configured to block the customer.
     */
    public boolean shouldBlockCustomer() {
        return mIsBlockingScreen;
    }

    /**
    * @return Indicates whether to hide native dismiss button regardless of landing page type
    */
    public boolean shouldHideNativeButton() {
        return mShouldHideNativeButton;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Field order is part of the parcel format: two boolean bytes, two ints, the type count,
        // per-type blocks, then the hide flag. createFromParcel reads in exactly this sequence.
        parcel.writeByte((byte) (mIsBlockingScreen ? 1 : 0));
        parcel.writeByte((byte) (mIsDismissButtonSecondary ? 1 : 0));
        parcel.writeInt(mAutoTransitionDelayMillis);
        parcel.writeInt(mNonBlockingSunsetScreensTtlHours);
        // This counts types, not items. A map with two SUNSET items and one PUSH item writes 2.
        parcel.writeInt(mLaunchScreensMap.keySet().size());

        for (final LaunchScreenType launchScreenType : mLaunchScreensMap.keySet()) {
            // The enum constant is written as a Serializable so the reader can cast it back to
            // LaunchScreenType.
            parcel.writeSerializable(launchScreenType);
            final ImmutableList<LaunchScreenItem> launchScreens = mLaunchScreensMap.get(launchScreenType);
            // All stored items are written, including push items already displayed. Filtering
            // happens again when the restored model is queried.
            parcel.writeInt(launchScreens.size());
            for (int i = 0; i < launchScreens.size(); i++) {
                parcel.writeParcelable(launchScreens.get(i), flags);
            }
        }

        // The hide flag comes after the map blocks, so the reader must finish every type block
        // before reading it.
        parcel.writeByte((byte) (mShouldHideNativeButton ? 1 : 0));
    }

    /**
     * Filter that keeps only the push screens that have not been displayed yet.
     */
    private static class HasPushScreenBeenDisplayed implements Predicate<LaunchScreenItem> {
        /**
         * The singleton is captured once per predicate. Since a predicate lives for one
         * getLaunchScreens call, each call sees the current instance.
         */
        private LaunchScreensConfig mLaunchScreensConfig;

        HasPushScreenBeenDisplayed() {
            this.mLaunchScreensConfig = LaunchScreensConfig.getInstance();
        }

        @Override
        public boolean apply(final LaunchScreenItem item) {
            // Matching is by screen URL only, so two items sharing a URL are both hidden once that
            // URL is recorded as displayed.
            return !mLaunchScreensConfig.getPushScreensDisplayed().contains(item.mScreenUrl);
        }
    }

    /**
     * Android looks up this static field by name to rebuild the model from a parcel.
     */
    public static final Creator<LaunchScreensModel> CREATOR = new LaunchScreensModelCreator();

    private static class LaunchScreensModelCreator implements Parcelable.Creator<LaunchScreensModel> {
        @Override
        public LaunchScreensModel createFromParcel(final Parcel source) {
            final boolean isBlockingScreen = source.readByte() != 0;
            final boolean isDismissButtonSecondary = source.readByte() != 0;
            // Negative values are clamped to zero so the constructor's non-negative checks pass.
            // For example, -5 becomes 0.
            final int autoTransitionDelayMillis = Math.max(0, source.readInt());
            final int nonBlockingSunsetScreensTtlHours = Math.max(0, source.readInt());
            final ImmutableListMultimap.Builder<LaunchScreenType, LaunchScreenItem> launchScreensMapBuilder =
                    ImmutableListMultimap.builder();
            // The loop must run exactly this many times to stay aligned with the writer before the
            // final hide byte is read.
            final int numLaunchScreenTypes = source.readInt();

            for (int i = 0; i < numLaunchScreenTypes; i++) {
                final LaunchScreenType launchScreenType = (LaunchScreenType) source.readSerializable();
                final int numLaunchScreens = source.readInt();
                final ImmutableList.Builder<LaunchScreenItem> screenUrlListBuilder =
                        ImmutableList.builder();

                for (int j = 0; j < numLaunchScreens; j++) {
                    // A null item is skipped but still consumes one read. A block declaring three
                    // items with one null therefore rebuilds a list of two.
                    final LaunchScreenItem screenItem = source.readParcelable(LaunchScreenItem.class.getClassLoader());
                    if (screenItem != null) {
                        screenUrlListBuilder.add(screenItem);
                    }
                }
                // If every item in a block was null, the empty list adds no key, just like an
                // empty list in the original model.
                launchScreensMapBuilder.putAll(launchScreenType, screenUrlListBuilder.build());
            }

            final boolean shouldHideNativeButton = source.readByte() != 0;

            // The map-based constructor keeps the types in the order they were read from the
            // parcel.
            return new LaunchScreensModel(launchScreensMapBuilder.build(),
                    isBlockingScreen,
                    isDismissButtonSecondary,
                    autoTransitionDelayMillis,
                    nonBlockingSunsetScreensTtlHours,
                    shouldHideNativeButton);
        }

        @Override
        public LaunchScreensModel[] newArray(final int size) {
            return new LaunchScreensModel[size];
        }
    }
}
