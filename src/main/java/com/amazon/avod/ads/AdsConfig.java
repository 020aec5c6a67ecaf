package com.amazon.avod.ads;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.google.common.base.Preconditions;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Ads configurations that can be managed remotely by the server. It can be extended to add more configurations.
 */
public class AdsConfig extends ConfigBase {

    /**
     * Namespace handed to ConfigBase in the constructor; every key below is registered under it.
     */
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.ads";

    // Feature flag for enabling more AVOD relevant changes
    private final ConfigurationValue<Boolean> mIsAVODEnabled =
      newBooleanConfigValue("ads_isAVODEnabled", false, ConfigType.SERVER);

    // AVOD ASINs mock config that allow player to simulate AVOD logic for DIY testing purpose. Empty List implies to no mocking
    private final ConfigurationValue<Set<String>> mMockAVODASINs =
      newStringSetConfigValue("ads_mockAVODASINs", "", ",", ConfigType.SERVER);

    //Control AVOD experience for PV Prime titles
    private final ConfigurationValue<Boolean> mShouldIncludePrimePrerollAdsOnAllPrimeOffers =
        newBooleanConfigValue("ShouldIncludePrimePrerollAdsOnAllPrimeOffers", false, ConfigType.SERVER);

    // AVOD Ad Offer Types
    private final ConfigurationValue<Set<String>> mAVODAdOfferTypes =
            newStringSetConfigValue("AVODAdOfferTypes", "AD_SUPPORTED", ",",  ConfigType.SERVER);

    private final ConfigurationValue<String> mTabletUserAgent =
            newStringConfigValue("ads_webviewTabletUserAgent", "", ConfigType.SERVER);

    private final ConfigurationValue<String> mPhoneUserAgent =
            newStringConfigValue("ads_webviewPhoneUserAgent", "", ConfigType.SERVER);

    /**
     * Both scales default to 100 when the server supplies no value.
     */
    private final ConfigurationValue<Integer> mWebViewWidthScale =
            newIntConfigValue("ads_webviewWidthScale", 100, ConfigType.SERVER);

    private final ConfigurationValue<Integer> mWebViewHeightScale =
            newIntConfigValue("ads_webviewHeightScale", 100, ConfigType.SERVER);

    /**
     * Private so the only instance is the one built by InstanceHolder.
     */
    private AdsConfig() {
        super(LOCAL_NAMESPACE);
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization runs
     * once and is thread-safe, so no locking is needed.
     */
    private static class InstanceHolder {
        public static final AdsConfig INSTANCE = new AdsConfig();
    }

    public static final AdsConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns AVOD only when offerType is in the configured comma-separated set. With the default
     * "AD_SUPPORTED", an "AD_SUPPORTED" offer gives AVOD and any other offer gives DRAPER, as does
     * a null set.
     */
    @Nonnull
    public AdsTreatmentUx getAdTreatmentUx(@Nonnull final String offerType) {
        // A null offer type fails here instead of quietly falling back to DRAPER.
        Preconditions.checkNotNull(offerType);
        final Set<String> adOfferTypes = mAVODAdOfferTypes.getValue();
        return (adOfferTypes != null && adOfferTypes.contains(offerType))? AdsTreatmentUx.AVOD : AdsTreatmentUx.DRAPER;
    }

    /**
     * @return AVOD ASINs for Mocking.
     */
    public Set<String> getMockAVODASINs() {
        return mMockAVODASINs.getValue();
    }

    public String getWebViewUserAgent(final boolean isPhone) {
        return isPhone ? mPhoneUserAgent.getValue() : mTabletUserAgent.getValue();
    }

    public int getWebviewHeightScale() {
        // The Integer is unboxed here, so a null value would throw.
        return mWebViewHeightScale.getValue();
    }

    public int getWebviewWidthScale() {
        return mWebViewWidthScale.getValue();
    }

    public boolean isAVODEnabled() {
        return mIsAVODEnabled.getValue();
    }

    /**
     * Determines if where a Prime offers comes from a PV PRIME file and is AD_SUPPORTED, whether we display prerolls.
     * @return Boolean  True if we should display prerolls for PV PRIME files in a AD_SUPPORTED offer, false otherwise.
     */
    public boolean shouldIncludePrimePrerollAdsOnAllPrimeOffers() {
        return mShouldIncludePrimePrerollAdsOnAllPrimeOffers.getValue();
    }

}
