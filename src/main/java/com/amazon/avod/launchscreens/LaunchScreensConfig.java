package com.amazon.avod.launchscreens;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import android.support.annotation.VisibleForTesting;

import com.amazon.avod.annotate.OnlyForTesting;
import com.amazon.avod.perf.internal.QASettings;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Config which indicates if the LaunchScreen feature is enabled
 */
public class LaunchScreensConfig extends ConfigBase {

    private final ConfigurationValue<Boolean> mLaunchScreensEnabled =
            newBooleanConfigValue("launchScreensEnabled", true, ConfigType.SERVER);

    // Tracks whether the welcome screens were shown to the customer
    private final ConfigurationValue<Boolean> mCustomerShownWelcomeScreens =
            newBooleanConfigValue("welcomeScreensShownToCustomer", false, ConfigType.INTERNAL);

    // Whether launch screens should be checked (data fetched) on the next launch
    private final ConfigurationValue<Boolean> mShouldCheckLaunchScreens =
            newBooleanConfigValue("shouldCheckLaunchScreens", false, ConfigType.INTERNAL);

    // URLs of push screens that were already displayed
    private final ConfigurationValue<Set<String>> mPushScreensDisplayed =
            newStringSetConfigValue("pushScreensDisplayed", "", ",", ConfigType.INTERNAL);

    // Tracks when sunset screens were last displayed, so non-blocking ones are shown again only after their TTL
    private final ConfigurationValue<Long> mSunsetScreensLastDisplayedSeconds =
            newLongConfigValue("sunsetScreensLastDisplayed", 0L, ConfigType.INTERNAL);

    /**
     * Read once at construction. A null here makes constructing the singleton fail.
     */
    private final QASettings mQASettings = Preconditions.checkNotNull(QASettings.getInstance(), "perfSettingsFactory");

    @VisibleForTesting
    LaunchScreensConfig() {
        // The simple class name is passed to ConfigBase, so renaming this class changes that name.
        super(LaunchScreensConfig.class.getSimpleName());
    }

    public static LaunchScreensConfig getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * This replaces the singleton. Objects that already captured the old instance keep it, and
     * LaunchScreensHandler captures one in its constructor.
     */
    @OnlyForTesting
    public static void resetInstance() {
        SingletonHolder.sInstance = new LaunchScreensConfig();
    }

    /**
     * Records the URLs of the given push screens as displayed.
     */
    public void addPushScreensDisplayed(@Nonnull final ImmutableList<LaunchScreenItem> newlyDisplayedScreens) {
        // The new URLs are merged as a set union, so a URL already recorded is stored once. An
        // empty list writes back the unchanged set.
        Preconditions.checkNotNull(newlyDisplayedScreens, "newlyDisplayedScreens");

        final ImmutableList.Builder<String> screenListBuilder = ImmutableList.builder();
        for (final LaunchScreenItem screen : newlyDisplayedScreens) {
            screenListBuilder.add(screen.mScreenUrl);
        }

        // Read, add, then write back. The stored set is replaced with the merged result.
        final Set<String> newPushScreens = mPushScreensDisplayed.getValue();
        newPushScreens.addAll(screenListBuilder.build());

        mPushScreensDisplayed.updateValue(newPushScreens);
    }

    @Nonnull
    public Set<String> getPushScreensDisplayed() {
        return mPushScreensDisplayed.getValue();
    }

    public long getSunsetScreensLastDisplayedSeconds() {
        return mSunsetScreensLastDisplayedSeconds.getValue();
    }

    /**
     * Used to determine if the Welcome Screens were shown to the customer
     */
    public boolean hasDisplayedWelcomeScreens() {
        return mCustomerShownWelcomeScreens.getValue();
    }

    public boolean isLaunchScreensFeatureEnabled() {
        // The feature is on only when the server flag is true and the QA settings do not turn
        // launch screens off.
        return mLaunchScreensEnabled.getValue() && !mQASettings.areLaunchScreensDisabled();
    }

    public void setHasDisplayedWelcomeScreens() {
        mCustomerShownWelcomeScreens.updateValue(true);
    }

    /**
     * Dictates if we should update the launch screen cache (fetch data).
     */
    public void setShouldCheckLaunchScreens(final boolean shouldCheck) {
        mShouldCheckLaunchScreens.updateValue(shouldCheck);
    }

    public boolean shouldCheckLaunchScreens() {
        return mShouldCheckLaunchScreens.getValue();
    }

    public void updateSunsetScreensLastDisplayedSeconds() {
        // Epoch seconds, truncated toward zero. For example 1,700,000,000,999 ms becomes
        // 1,700,000,000 s. The default of 0 means never displayed.
        mSunsetScreensLastDisplayedSeconds.updateValue(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
    }

    // Thread-safe lazy initializer
    private static final class SingletonHolder {
        /**
         * The holder class creates the instance on first getInstance. It is volatile because the
         * test helpers reassign it.
         */
        private static volatile LaunchScreensConfig sInstance = new LaunchScreensConfig();
    }
}
