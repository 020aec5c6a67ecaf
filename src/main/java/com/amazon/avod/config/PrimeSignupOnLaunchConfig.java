package com.amazon.avod.config;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.VideoRegion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;

/**
 * Configs related to displaying a Prime sign up dialog on application launch.
 * Configuration used to store whether prime signup should be shown to the user at app launch
 */
public class PrimeSignupOnLaunchConfig extends ConfigBase {

    private final ConfigurationValue<Boolean> mShouldShowPrimeSignup;
    private final ConfigurationValue<Boolean> mEnableShowPrimeSignup;

    @VisibleForTesting
    PrimeSignupOnLaunchConfig() {
        super("aiv.customerConfig");
        // The local flag defaults to true and is only cleared by disablePrimeSignupOnLaunch(). The
        // server flag defaults to false, so the dialog stays off until the server enables it.
        mShouldShowPrimeSignup = newBooleanConfigValue("customer_shouldShowPrimeSignup", true, ConfigType.INTERNAL);
        mEnableShowPrimeSignup = newBooleanConfigValue("customer_enableShowPrimeSignup", false, ConfigType.SERVER);
    }

    /**
     * @return Singleton instance of PrimeSignupOnLaunchConfig
     */
    public static PrimeSignupOnLaunchConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Disables the Prime signup screen on activity launch.
     */
    public void disablePrimeSignupOnLaunch() {
        mShouldShowPrimeSignup.updateValue(false);
    }

    /**
     * Prime signup on launch should be enabled only when
     * (1) The application is a 3P application.
     * (2) User is logged in
     * (3) We know video region
     * (4) The video region doesn't include prime video benefits
     * (5) The customer hasn't recently already seen that Prime signup screen
     * (6) The Prime signup on launch feature is not generally disabled
     */
    public boolean showPrimeSignupOnLaunch() {
        final DeviceProperties deviceProperties = DeviceProperties.getInstance();
        final boolean isThirdPartyBuild = deviceProperties.isThirdParty();
        final boolean isUserLoggedIn = Identity.getInstance().getHouseholdInfo().getCurrentUser().isPresent();
        final Optional<VideoRegion> videoRegion = Identity.getInstance().getHouseholdInfo().getVideoRegion();
        // This is false when the region is unknown, but the return below separately requires a
        // present region, so an unknown region never shows the dialog.
        final boolean hasPrimeBenefit = videoRegion.isPresent() && videoRegion.get().hasPrimeVideoBenefit();
        // All six conditions must hold. Any single false value, including either config flag,
        // suppresses the dialog.
        return isThirdPartyBuild && isUserLoggedIn && videoRegion.isPresent() && !hasPrimeBenefit &&
                mShouldShowPrimeSignup.getValue() && mEnableShowPrimeSignup.getValue();
    }

    private static class SingletonHolder {
        private static final PrimeSignupOnLaunchConfig INSTANCE = new PrimeSignupOnLaunchConfig();
    }
}
