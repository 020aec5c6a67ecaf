package com.amazon.avod.playback;

import amazon.android.config.ConfigurationValue;

import com.amazon.avod.media.framework.config.MediaConfigBase;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Server settings for the audio languages of live streams: the language code to report for each code a live
 * stream names its audio with, and the name to show for each code. Each is one string of entries "code:value"
 * separated by commas.
 */
public class LiveLanguageConfig extends MediaConfigBase {
    private final ConfigurationValue<Map<String, String>> mLanguageCodeMapping =
            newStringMapConfigValue("live_languageCodeMapping", "", ",", ":", amazon.android.config.ConfigType.SERVER);
    private final ConfigurationValue<Map<String, String>> mDisplayNameMapping =
            newStringMapConfigValue("live_languageDisplayNameMapping", "", ",", ":", amazon.android.config.ConfigType.SERVER);

    private LiveLanguageConfig() {
    }

    @Nonnull
    public static LiveLanguageConfig getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * @return for each code a live stream names an audio track with, the language code to report;
     *         one to one, so the player can map a reported code back.
     */
    @Nonnull
    public BiMap<String, String> getLanguageCodeMapping() {
        return ImmutableBiMap.copyOf(mLanguageCodeMapping.getValue());
    }

    /**
     * @return for each language code of a live stream, the name to show the viewer.
     */
    @Nonnull
    public Map<String, String> getDisplayNameMapping() {
        return mDisplayNameMapping.getValue();
    }

    private static final class SingletonHolder {
        private static final LiveLanguageConfig INSTANCE = new LiveLanguageConfig();
    }
}
