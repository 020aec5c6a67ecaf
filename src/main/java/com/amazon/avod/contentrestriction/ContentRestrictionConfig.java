/*
 * Provides server-typed configuration values for content restriction behaviour, each with a
 * built-in default, under one namespace. A single lazily created instance is shared through
 * getInstance. Each getter calls getValue on its configuration value, so nothing is cached in this
 * class.
 */
package com.amazon.avod.contentrestriction;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.google.common.annotations.VisibleForTesting;

import java.util.concurrent.TimeUnit;

public class ContentRestrictionConfig extends ConfigBase {

    /**
     * Namespace handed to the base class by the constructor. All keys below are registered under
     * it.
     */
    private static final String LOCAL_NAMESPACE = "com.amazon.avod.contentrestriction";

    /**
     * Default PIN length of 4, returned by getDefaultFSKPinLength.
     */
    private final ConfigurationValue<Integer> mDefaultFSKPinLength = newIntConfigValue(
            "content_restriction_default_pin_length", 4, ConfigType.SERVER);

    /**
     * Defaults to false. With no server value, viewing restricted non-live content is off.
     */
    private final ConfigurationValue<Boolean> mIsViewingRestrictedContentAllowed = newBooleanConfigValue(
            "content_restriction_viewing_restricted_content_allowed", false, ConfigType.SERVER);
    /**
     * Defaults to true, the opposite of the non-live flag above. With no server value, restricted
     * live content is allowed.
     */
    private final ConfigurationValue<Boolean> mIsViewingRestrictedLiveContentAllowed = newBooleanConfigValue(
            "content_restriction_viewing_restricted_live_content_allowed", true, ConfigType.SERVER);

    /**
     * Feature: Include restrictions in content related service calls.
     */
    private static final boolean INCLUDE_RESTRICTIONS_IN_SERVICE_CALLS = true;
    /**
     * Default comes from the constant INCLUDE_RESTRICTIONS_IN_SERVICE_CALLS, which is true.
     */
    private final ConfigurationValue<Boolean> mShouldIncludeRestrictionsInServiceCalls = newBooleanConfigValue(
            "content_restriction_include_restrictions", INCLUDE_RESTRICTIONS_IN_SERVICE_CALLS, ConfigType.SERVER);

    /**
     * Feature: FSK18 Stream on Amazon Fire TV Devices.
    */
    private static final boolean ENABLE_FSK18_STREAM_IN_KFT = false;
    /**
     * Default comes from the constant ENABLE_FSK18_STREAM_IN_KFT, which is false.
     */
    private final ConfigurationValue<Boolean> mFSK18StreamEnabledInKFT = newBooleanConfigValue(
            "fsk18_stream_enabled_in_kft", ENABLE_FSK18_STREAM_IN_KFT, ConfigType.SERVER);

    /**
     * Feature: Staleness of item restrictions.
     */
    private final ConfigurationValue<Long> mItemRestrictionStaleness = newLongConfigValue(
            "content_restriction_item_staleness_millis", TimeUnit.HOURS.toMillis(4), ConfigType.SERVER);

    /**
     * Feature: Live Unscheduled Timer.  
     */
    private final ConfigurationValue<Long> mLiveUnscheduledTimerMinutes = newLongConfigValue(
            "content_restriction_live_unscheduled_timer_minutes", 180, ConfigType.SERVER);

    /**
     * Feature: Maximum app switch duration without a new PIN check.
     */
    private final ConfigurationValue<Long> mMaxAppSwitchDurationWithoutPinCheckMillis = newLongConfigValue(
            "content_restriction_max_app_switch_duration_without_pin_check_millis",
            TimeUnit.MINUTES.toMillis(15),
            ConfigType.SERVER
    );

    /**
     * This flag allows Live Playback to bypass a Pre-Validated PIN.
     */
    private final ConfigurationValue<Boolean> mBypassPreValidatedPINForLive = newBooleanConfigValue(
            "content_bypass_pre_validated_pin_for_live",
            true,
            ConfigType.SERVER
    );

    /**
     * Feature: Skip the activity teardown when a PIN check is cancelled without user action.
     */
    private final ConfigurationValue<Boolean> mSkipActivityTeardownOnNonUserTriggeredPinCheckCancellation = newBooleanConfigValue(
            "skipActivityTeardownOnNonUserTriggeredPinCheckCancellation",
            true,
            ConfigType.SERVER
    );

    /**
     * Package-visible so tests can build separate instances. Other code goes through getInstance.
     */
    @VisibleForTesting
    ContentRestrictionConfig() {
        super(LOCAL_NAMESPACE);
    }

    /**
     * Uses the holder-class idiom. INSTANCE is created when SingletonHolder is first initialized,
     * which happens on the first call here. JVM class initialization ensures it is created once,
     * even when calls arrive at the same time.
     */
    public static ContentRestrictionConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean bypassPreValidatedPINForLive() {
        return mBypassPreValidatedPINForLive.getValue();
    }

    /**
     * The stored Integer is unboxed to int, with a default of 4.
     */
    public int getDefaultFSKPinLength() {
        return mDefaultFSKPinLength.getValue();
    }

    /**
     * The default is 4 hours, which is 4 × 3600 × 1000 = 14,400,000 milliseconds.
     */
    public long getItemStalenessMillis() {
        return mItemRestrictionStaleness.getValue();
    }

    /**
     * The default is 180, and the unit is minutes, not milliseconds like the other durations.
     */
    public long getLiveUnscheduledTimerMinutes() {
        return mLiveUnscheduledTimerMinutes.getValue();
    }

    /**
     * The default is 15 minutes, which is 15 × 60 × 1000 = 900,000 milliseconds.
     */
    public long getMaxAppSwitchDurationWithoutPinCheckMillis() {
        return mMaxAppSwitchDurationWithoutPinCheckMillis.getValue();
    }

    public boolean isFSK18StreamEnabledInKFT() {
        return mFSK18StreamEnabledInKFT.getValue();
    }
    public boolean isViewingRestrictedContentAllowed() {
        return mIsViewingRestrictedContentAllowed.getValue();
    }

    public boolean isViewingRestrictedLiveContentAllowed() {
        return mIsViewingRestrictedLiveContentAllowed.getValue();
    }

    public boolean shouldIncludeRestrictionsInServiceCalls() {
        return mShouldIncludeRestrictionsInServiceCalls.getValue();
    }
      
    public boolean skipActivityTeardownOnNonUserTriggeredPinCheckCancellation() {
        return mSkipActivityTeardownOnNonUserTriggeredPinCheckCancellation.getValue();
    }

    private static final class SingletonHolder {
        private static final ContentRestrictionConfig INSTANCE = new ContentRestrictionConfig();
    }
}
