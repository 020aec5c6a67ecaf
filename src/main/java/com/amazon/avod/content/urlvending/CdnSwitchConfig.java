package com.amazon.avod.content.urlvending;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.amazon.avod.media.framework.config.TimeConfigurationValue;

import java.util.concurrent.TimeUnit;

/**
 * Settings of switching content URLs (CDNs) after download errors: how many tries a fragment or
 * manifest gets, how many errors of a kind are borne within a window, and how many switches are
 * allowed within another.
 */
public class CdnSwitchConfig extends MediaConfigBase {
    /**
     * The only instance; every reader shares these configuration values.
     */
    public static final CdnSwitchConfig INSTANCE = new CdnSwitchConfig();

    private final ConfigurationValue<Integer> mMaxNumberTriesPerFragment =
            newIntConfigValue("cdnSwitch_maxNumberTriesPerFragment", 3);
    private final ConfigurationValue<Integer> mMaxNumberTriesPerManifest =
            newIntConfigValue("cdnSwitch_maxNumberTriesPerManifest", 2);
    private final ConfigurationValue<Integer> mMaxNumberTriesForCdnError =
            newIntConfigValue("cdnSwitch_maxNumberTriesForCdnError", 10);
    private final ConfigurationValue<Integer> mMaxNumberTriesForNetworkError =
            newIntConfigValue("cdnSwitch_maxNumberTriesForNetworkError", 10);
    private final TimeConfigurationValue mWindowToRememberErrors =
            newTimeConfigurationValue("cdnSwitch_windowToRememberErrorsInSeconds", TimeSpan.fromSeconds(30), TimeUnit.SECONDS);
    private final ConfigurationValue<Integer> mMaxNumberOfCDNSwitchesPerWindow =
            newIntConfigValue("cdnSwitch_maxNumberOfCDNSwitchesPerWindow", 5);
    private final TimeConfigurationValue mWindowToRememberCDNSwitches =
            newTimeConfigurationValue("cdnSwitch_windowToRememberCDNSwitchesInSeconds", TimeSpan.fromSeconds(60), TimeUnit.SECONDS);

    private CdnSwitchConfig() {
    }

    /**
     * @return after how many failures of one fragment the content URL is switched.
     */
    public int getMaxNumberTriesPerFragment() {
        return mMaxNumberTriesPerFragment.getValue();
    }

    /**
     * @return after how many failures of one manifest download the content URL is switched.
     */
    public int getMaxNumberTriesPerManifest() {
        return mMaxNumberTriesPerManifest.getValue();
    }

    public int getMaxNumberTriesForCdnError() {
        return mMaxNumberTriesForCdnError.getValue();
    }

    public int getMaxNumberTriesForNetworkError() {
        return mMaxNumberTriesForNetworkError.getValue();
    }

    public TimeSpan getWindowToRememberErrors() {
        return mWindowToRememberErrors.getValue();
    }

    public int getMaxNumberOfCDNSwitchesPerWindow() {
        return mMaxNumberOfCDNSwitchesPerWindow.getValue();
    }

    public TimeSpan getWindowToRememberCDNSwitches() {
        return mWindowToRememberCDNSwitches.getValue();
    }
}
