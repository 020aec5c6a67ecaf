package com.amazon.avod.pinpoint.internal;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.google.common.base.Joiner;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server configuration of the analytics (Pinpoint) reporting: whether events and sessions are
 * reported, which custom events, and the app and identity pool they are reported for.
 */
public class PinpointConfig extends ServerConfigBase {
    private final ConfigurationValue<Boolean> mIsReportingEnabled = newBooleanConfigValue("pinpoint_isReportingEnabled", false);
    private final ConfigurationValue<Boolean> mIsSessionReportingEnabled =
            newBooleanConfigValue("pinpoint_isSessionReportingEnabled", true);
    private final ConfigurationValue<Boolean> mIsTitleIdReportingEnabled =
            newBooleanConfigValue("pinpoint_isTitleIdReportingEnabled", false);
    /**
     * Comma-separated event names; every custom event by default.
     */
    private final ConfigurationValue<Set<String>> mCustomEventWhitelist = newStringSetConfigValue(
            "pinpoint_customEventWhitelist", Joiner.on(",").join(EnumSet.allOf(PinpointCustomEvent.class)), ",");
    private final ConfigurationValue<String> mApplicationId = newStringConfigValue("pinpoint_applicationId", null);
    private final ConfigurationValue<String> mIdentityPoolId = newStringConfigValue("pinpoint_identityPoolId", null);

    private PinpointConfig() {
    }

    @Nonnull
    public static PinpointConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public boolean isReportingEnabled() {
        return mIsReportingEnabled.getValue();
    }

    public boolean isSessionReportingEnabled() {
        return mIsSessionReportingEnabled.getValue();
    }

    public boolean isPinpointTitleIdReportingEnabled() {
        return mIsTitleIdReportingEnabled.getValue();
    }

    /**
     * @return true if the event may be reported; false for null
     */
    public boolean isCustomEventWhitelisted(@Nullable final PinpointCustomEvent event) {
        return event != null && mCustomEventWhitelist.getValue().contains(event.name());
    }

    /**
     * @return the analytics application the events are reported for, or null if not configured
     */
    @Nullable
    public String getApplicationId() {
        return mApplicationId.getValue();
    }

    /**
     * @return the identity pool of the reporting credentials, or null if not configured
     */
    @Nullable
    public String getIdentityPoolId() {
        return mIdentityPoolId.getValue();
    }

    private static final class SingletonHolder {
        private static final PinpointConfig INSTANCE = new PinpointConfig();
    }
}
