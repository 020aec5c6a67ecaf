/*
 * Lazily creates one shared server config object and exposes the set of VAST tracking event names
 * accepted for live time translation. The default set is six VastTrackingEventType names joined
 * with semicolons and registered through newStringSetConfigValue with the same delimiter, so the
 * value is read back as a semicolon-separated list.
 */
package com.amazon.avod.ads.config;

import amazon.android.config.ConfigurationValue;
import amazon.android.config.ServerConfigBase;

import com.amazon.avod.ads.parser.vast.VastTrackingEventType;
import com.google.common.base.Joiner;

import java.util.Set;

import javax.annotation.Nonnull;

public class AdsConfig extends ServerConfigBase {
    
    private static AdsConfig INSTANCE;

    private AdsConfig() {
    }

    /**
     * Synchronized so that concurrent first calls construct only one instance.
     */
    public static synchronized AdsConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdsConfig();
        }
        return INSTANCE;
    }

    private final ConfigurationValue<Set<String>> mLiveSupportedAdTrackingEvents = newSemicolonDelimitedStringSetConfigurationValue(
            "ads_liveSupportedTrackingEvents",
            new String[]{VastTrackingEventType.impression.name(), VastTrackingEventType.start.name(), VastTrackingEventType.firstQuartile.name(),
                    VastTrackingEventType.midpoint.name(), VastTrackingEventType.thirdQuartile.name(), VastTrackingEventType.complete.name()});


    /*
     * A list of supported Ad tracking events for live time translation. These values need to be present
     * in the VastTrackingEventType enum
     */
    @Nonnull
    public Set<String> getLiveSupportedAdTrackingEvents() {
        return mLiveSupportedAdTrackingEvents.getValue();
    }

    protected ConfigurationValue<Set<String>> newSemicolonDelimitedStringSetConfigurationValue(@Nonnull final String key,
            @Nonnull final String[] values) {
        // The array is flattened and then split again on the same delimiter, e.g.
        // {"impression","start"} becomes "impression;start" and then the set {impression, start}.
        return newStringSetConfigValue(key, Joiner.on(";").join(values), ";");
    }

}
